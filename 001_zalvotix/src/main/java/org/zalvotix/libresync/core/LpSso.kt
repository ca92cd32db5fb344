package org.zalvotix.libresync.core

/** The single sign-on a server offers: its issuer. */
data class LpSso(val issuer: String)
