/*
 * Carries one D-Bus struct of an int and a string-to-variant dict; the @Position indices fix the
 * marshalling order, so id must stay first and props second.
 */
package org.zalvotix.libresync.pc

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.types.Variant

/**
 * `(ia{sv})`: a group id, then a dict of its properties. Kept as the raw dict
 * rather than parsed to fields.
 */
class GroupProps : Struct {
    @Position(0) val id: Int
    @Position(1) val props: Map<String, Variant<*>>

    constructor(id: Int, props: Map<String, Variant<*>>) {
        this.id = id
        this.props = props
    }
}
