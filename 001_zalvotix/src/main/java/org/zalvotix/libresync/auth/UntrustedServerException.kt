package org.zalvotix.libresync.auth

import java.security.cert.CertificateException

/**
 * The server presented a certificate that is neither trusted by the system nor
 * pinned. Carries the certificate's fingerprint and subject name.
 */
class UntrustedServerException(
    val fingerprint: String,
    val subject: String,
) : CertificateException("The server's certificate is not trusted yet")
