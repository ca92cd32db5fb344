package org.zalvotix.libresync.auth

import java.io.IOException

/**
 * Thrown when the account has to be signed in again.
 */
class SignInRequiredException(message: String) : IOException(message)
