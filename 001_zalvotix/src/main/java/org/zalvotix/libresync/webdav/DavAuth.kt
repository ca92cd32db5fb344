package org.zalvotix.libresync.webdav

/**
 * Strategie autentizace pro odesilaci cestu (Basic nebo Bearer).
 */
interface DavAuth {
    /** HTTP header `Authorization` na aktualnich tokenech nebo credentials. */
    fun header(): String

    /**
     * Pokusi se obnovit credentials.
     * Vraci true = retry dava smysl, false = retry nepomuze.
     */
    fun renew(): Boolean
}
