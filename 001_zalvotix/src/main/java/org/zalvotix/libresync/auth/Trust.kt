/*
 * Lets an OkHttp client accept a server when the platform trust store accepts its chain, or when
 * the SHA-256 fingerprint of its leaf certificate is in the PinSource's pinned set. apply wraps
 * the system trust manager in PinningTrustManager and installs PinAwareHostnameVerifier. Both read
 * pins.pinned() on every check, so a pin added later takes effect on the next handshake. When a
 * leaf is neither trusted nor pinned, the rejection is stored in the single shared lastUntrusted
 * slot before it is thrown, and untrustedIn later recovers it for the caller.
 */
package org.zalvotix.libresync.auth

import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedTrustManager
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient
import okhttp3.internal.tls.OkHostnameVerifier

/**
 * The OkHttp wiring for a pin-aware client: a trust manager that defers to the
 * system trust store and falls back to the pinned set, a hostname verifier that
 * accepts pinned certificates, and the recovery of the rejected server's
 * certificate from a handshake failure.
 *
 * Public chains keep verifying normally; pinning only ever *adds* trust for a
 * pinned certificate.
 */
object Trust {

    /**
     * The SHA-256 digest of a certificate's encoding, as lower-case hex.
     */
    fun fingerprint(cert: X509Certificate): String =
        MessageDigest.getInstance("SHA-256").digest(cert.encoded)
            .joinToString("") { "%02x".format(it) }

    /** The first 16 characters of a fingerprint, upper-cased and in groups of four. */
    fun shortFingerprint(fp: String): String =
        fp.take(16).uppercase().chunked(4).joinToString(" ")

    /**
     * The platform's default X.509 trust manager.
     */
    fun systemTrustManager(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // Initialising with a null KeyStore makes the factory load the platform's default trust
        // anchors.
        factory.init(null as KeyStore?)
        // first() throws NoSuchElementException if the factory yields no X509TrustManager.
        return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    /**
     * Configure a client builder to trust pinned certificates as well as the
     * system store. The system store is still consulted first, so ordinary
     * public TLS keeps verifying exactly as before.
     */
    fun apply(
        base: OkHttpClient.Builder,
        pins: PinSource,
        system: X509TrustManager = systemTrustManager(),
    ): OkHttpClient.Builder {
        val trustManager = PinningTrustManager(system, pins)
        val ctx = SSLContext.getInstance("TLS")
        // Null key managers and a null random source let the installed providers supply their
        // defaults.
        ctx.init(null, arrayOf<TrustManager>(trustManager), null)
        // OkHttp receives the same trust manager the context was built with, so its own
        // certificate handling matches the handshake's.
        return base
            .sslSocketFactory(ctx.socketFactory, trustManager)
            .hostnameVerifier(PinAwareHostnameVerifier(pins))
    }

    /**
     * The most recent rejection recorded by the trust manager, read back and
     * cleared by [untrustedIn] when an [SSLException] does not carry it in its
     * cause or suppressed chain.
     */
    @Volatile
    private var lastUntrusted: UntrustedServerException? = null

    /**
     * Recover the structured rejection from up to ten levels of causes and their
     * suppressed exceptions, falling back to the recorded one for an SSL failure.
     */
    fun untrustedIn(e: Throwable?): UntrustedServerException? {
        var t: Throwable? = e
        var hops = 0
        // The post-increment test lets hops 0 through 9 pass, so at most ten throwables are
        // examined: e and nine causes. This also ends a cause chain that loops back on itself.
        while (t != null && hops++ < 10) {
            // A rejection found here also clears the slot, so it is not reported again for a
            // later, unrelated SSL failure.
            if (t is UntrustedServerException) return t.also { lastUntrusted = null }
            // Only the direct suppressed exceptions of each level are searched, not their causes.
            t.suppressed.firstOrNull { it is UntrustedServerException }?.let {
                lastUntrusted = null
                return it as UntrustedServerException
            }
            t = t.cause
        }
        // The fallback applies only when e itself is an SSLException, not an SSLException found
        // deeper in the chain.
        if (e is SSLException) {
            val rejected = lastUntrusted
            // Clearing the slot stops one rejection from being reported again for a later,
            // unrelated SSL failure.
            lastUntrusted = null
            return rejected
        }
        return null
    }

    /**
     * Accept a certificate the system trusts or whose leaf is pinned; otherwise
     * record and throw an [UntrustedServerException]. The extended overloads use
     * the system manager's extended checks when it provides them.
     */
    class PinningTrustManager(
        private val system: X509TrustManager,
        private val pins: PinSource,
    ) : X509ExtendedTrustManager() {

        /**
         * This is null when the system manager has only the basic interface; the socket and engine
         * overloads then fall back to the two-argument check.
         */
        private val named = system as? X509ExtendedTrustManager

        /**
         * Client checks never consult the pins, and the socket or engine argument is dropped.
         */
        override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) =
            system.checkClientTrusted(chain, authType)

        override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?, socket: Socket?) =
            system.checkClientTrusted(chain, authType)

        override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?, engine: SSLEngine?) =
            system.checkClientTrusted(chain, authType)

        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) =
            orPinned(chain) { system.checkServerTrusted(chain, authType) }

        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?, socket: Socket?) =
            orPinned(chain) {
                // The extended check returns Unit, which is non-null, so the elvis branch runs
                // only when named is null.
                named?.checkServerTrusted(chain, authType, socket)
                    ?: system.checkServerTrusted(chain, authType)
            }

        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?, engine: SSLEngine?) =
            orPinned(chain) {
                named?.checkServerTrusted(chain, authType, engine)
                    ?: system.checkServerTrusted(chain, authType)
            }

        /**
         * Only system-store issuers are advertised; pinned certificates are not added.
         */
        override fun getAcceptedIssuers(): Array<X509Certificate> = system.acceptedIssuers

        /**
         * Only a CertificateException from check is caught; any other exception propagates
         * unchanged.
         */
        private fun orPinned(chain: Array<X509Certificate>?, check: () -> Unit) = try {
            check()
        } catch (e: CertificateException) {
            // A null or empty chain has no leaf to match, so the original system error is
            // rethrown.
            val leaf = chain?.firstOrNull() ?: throw e
            // Only the leaf is fingerprinted; a pin on an intermediate or root never matches here.
            val fp = fingerprint(leaf)
            // A pinned leaf is accepted whatever the system objected to, including expiry.
            if (fp in pins.pinned()) {
                Unit
            } else {
                // The subject is the principal's RFC 2253 name, or an empty string if the
                // principal is null.
                val rejection = UntrustedServerException(fp, leaf.subjectX500Principal?.name ?: "")
                // The rejection is recorded before throwing because the failure that reaches the
                // caller may be an SSLException that does not carry it.
                lastUntrusted = rejection
                throw rejection
            }
        }
    }

    /**
     * Accepts a session that passes the standard hostname check, or whose leaf
     * certificate is pinned, so a pinned certificate is accepted even when its
     * name does not match the host.
     */
    class PinAwareHostnameVerifier(private val pins: PinSource) : HostnameVerifier {
        /**
         * OkHostnameVerifier matches the host against the certificate's subject alternative names.
         */
        override fun verify(hostname: String, session: SSLSession): Boolean =
            if (OkHostnameVerifier.verify(hostname, session)) {
                true
            } else {
                val cert = try {
                    // peerCertificates throws if the peer was not verified; the catch turns any
                    // such failure into a rejection.
                    session.peerCertificates.firstOrNull() as? X509Certificate
                } catch (_: Exception) {
                    null
                }
                // The fingerprint uses the same form as the trust manager, so one pin satisfies
                // both checks.
                cert != null && fingerprint(cert) in pins.pinned()
            }
    }
}
