/*
 * Turns server response codes into link states through one pure transition function, starting from
 * the state that enrolled returns. Callers pass each response's code and whether their own request
 * drew it, then keep the returned state.
 */
package org.zalvotix.libresync.core

/**
 * Tracks whether a link to a server still holds, from the response codes it gets back.
 *
 * A 401 moves a connected link to DISCONNECTED; a 403 from this device's own request moves it
 * to REMOVED.
 */
object Link {
    fun enrolled(): LinkState = LinkState.CONNECTED

    /**
     * The only transitions there are.
     * A null code means no response decided anything, so the state stays.
     * Once out of CONNECTED nothing moves by itself.
     */
    fun next(current: LinkState, code: Int?, fromMe: Boolean): LinkState = when {
        // This guard comes first, so DISCONNECTED and REMOVED stay put even if later codes such as
        // 200 arrive.
        current != LinkState.CONNECTED -> current
        code == 401 -> LinkState.DISCONNECTED
        // A 403 that this device's request did not draw leaves the link CONNECTED.
        code == 403 && fromMe -> LinkState.REMOVED
        else -> current
    }
}
