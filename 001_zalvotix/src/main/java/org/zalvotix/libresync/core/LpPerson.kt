package org.zalvotix.libresync.core

/** Who the signed-in person is on the server. */
data class LpPerson(
    val username: String,
    val name: String,
    val admin: Boolean,
)
