package org.zalvotix.libresync.pc

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position
import org.freedesktop.dbus.types.Variant

/** dbusmenu wire struct (i, a{sv}, av). */
class MenuLayout(
    @Position(0) val id: Int,
    @Position(1) val props: Map<String, Variant<*>>,
    @Position(2) val children: List<Variant<*>>,
) : Struct()
