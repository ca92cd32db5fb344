package org.zalvotix.libresync.core

/**
 * The result of redeeming an enrolment / invite code.
 */
data class LpEnrolment(
    /** The new person's id. */
    val person: String,
    /** Their sign-in name. */
    val username: String,
    /** Their app password. */
    val password: String,
    /** URL of their WebDAV server, or null. */
    val dav: String?,
    /** URL of their shared-folders API, or null. */
    val api: String?,
    val addresses: List<LpAddress>,
) {
    // Leaves the password, api and addresses out of the text form.
    override fun toString(): String = "LpEnrolment(person=$person, username=$username, dav=$dav)"
}
