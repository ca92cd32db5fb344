/*
 * A singleton function object from a path string to a nullable Void.
 */
package org.zalvotix.libresync.auth

object LpClientEnrolment5 : (String) -> Void? {
    // Always answers null, whatever it is given.
    override fun invoke(path: String): Void? {
        return null
    }
}
