/*
 * An IOException for a server that answered with 401 or 403; its message names only the host, as
 * hostOf extracts it, and the code.
 */
package org.zalvotix.libresync.auth

import java.io.IOException

/**
 * The server at [server] turned the request away with a 401 or a 403 ([code]).
 */
class ServerRefusedException(val server: String, val code: Int) : IOException(
    "${hostOf(server)} turned this phone away (HTTP $code). It may only let sync apps " +
        "in at home or over your server's VPN.",
) {
    companion object {
        /** The host part of [server]: what lies between the scheme and the first path slash. */
        fun hostOf(server: String): String =
            server.substringAfter("://").substringBefore('/')
    }
}
