package org.zalvotix.libresync.webdav

import java.io.IOException

/** Credentials odmitnute serverem. */
class AuthRejectedException(message: String) : IOException(message)
