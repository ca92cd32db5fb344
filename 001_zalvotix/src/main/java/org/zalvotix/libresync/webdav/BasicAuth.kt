/*
 * Supplies a fixed Basic Authorization header, built once from a login and password, and declines
 * renewal.
 */
package org.zalvotix.libresync.webdav

import okhttp3.Credentials

/** Basic auth pres WebDAV. */
class BasicAuth(loginName: String, appPassword: String) : DavAuth {
    private val value = Credentials.basic(loginName, appPassword)

    override fun header(): String = value

    // Basic credentials obnovit nelze, retry nema smysl.
    override fun renew(): Boolean = false
}
