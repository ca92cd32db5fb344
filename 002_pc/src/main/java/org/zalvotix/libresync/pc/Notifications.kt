/*
 * Declares the session-bus notifications interface, so a D-Bus proxy can post a desktop
 * notification and get back its numeric id.
 */
package org.zalvotix.libresync.pc

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * Freedesktop notifications over the session bus.
 */
@DBusInterfaceName("org.freedesktop.Notifications")
interface Notifications : DBusInterface {
    /**
     * The method keeps the bus member's capitalised name, and the arguments go out in the declared
     * order.
     */
    fun Notify(
        appName: String,
        replacesId: UInt32,
        appIcon: String,
        summary: String,
        body: String,
        actions: List<String>,
        hints: Map<String, Variant<*>>,
        expireTimeout: Int, // ms
    ): UInt32
}
