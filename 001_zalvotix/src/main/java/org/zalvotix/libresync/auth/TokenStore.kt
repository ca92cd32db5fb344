/*
 * The contract for storing the current TokenSet and for flagging that a new sign-in is needed.
 */
package org.zalvotix.libresync.auth

/** Where the signed in state is kept. */
interface TokenStore {
    fun loadTokens(): TokenSet?
    fun saveTokens(tokens: TokenSet)
    /**
     * Marks the stored state as needing a new sign-in.
     */
    fun markSignInRequired()
}
