/*
 * Declares the com.canonical.dbusmenu interface for dbus-java, so an exported object can serve
 * menu layout, property lookups and menu events to a tray host over D-Bus.
 */
package org.zalvotix.libresync.pc

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

// com.canonical.dbusmenu Menu layer export.
@DBusInterfaceName("com.canonical.dbusmenu")
interface DbusMenu : DBusInterface {
    fun GetLayout(
        parentId: Int, recursionDepth: Int, propertyNames: List<String>,
    ): LayoutReply<UInt32, MenuLayout>

    fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>): List<GroupProps>

    fun GetProperty(id: Int, name: String): Variant<*>

    fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32)

    fun AboutToShow(id: Int): Boolean

    /**
     * Signal carrying a new revision and a parent id. dbus-java builds the message body from the
     * arguments passed to the DBusSignal constructor, in that order.
     */
    class LayoutUpdated(path: String, val revision: UInt32, val parent: Int) :
        DBusSignal(path, revision, parent)
}
