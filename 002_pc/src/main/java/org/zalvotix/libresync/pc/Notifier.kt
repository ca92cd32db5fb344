/*
 * Sends desktop notifications over the session bus by opening a private connection on the first
 * show and reusing it afterwards. Any throw clears both fields, so the next show starts a fresh
 * connection.
 */
package org.zalvotix.libresync.pc

import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * Tiny desktop notifier over DBus org.freedesktop.Notifications. Best-effort and self-healing:
 * on any failure the connection is dropped and we stay silent; the next call reconnects.
 */
class Notifier {
    private var conn: DBusConnection? = null
    private var proxy: Notifications? = null

    @Synchronized
    fun show(title: String, body: String) {
        try {
            // The proxy is non-null only after a successful connect, so it acts as the connected
            // flag; if getRemoteObject throws, the catch drops the half-built connection.
            if (proxy == null) {
                val c = DBusConnectionBuilder.forSessionBus().withShared(false).build()
                conn = c
                proxy = c.getRemoteObject(
                    "org.freedesktop.Notifications",
                    "/org/freedesktop/Notifications",
                    Notifications::class.java,
                )
            }
            // A replaces-id of 0 asks for a new notification every time, and 8000 is the expiry
            // timeout in milliseconds under the notification spec.
            proxy?.Notify(
                "LibreSync",
                UInt32(0L),
                "libresync",
                title,
                body,
                emptyList(),
                mapOf<String, Variant<*>>("desktop-entry" to Variant("libresync-libresync")),
                8000,
            )
        } catch (_: Throwable) {
            runCatching { conn?.disconnect() }
            conn = null
            proxy = null
        }
    }
}
