package org.zalvotix.libresync.core

import java.io.IOException

/**
 * Thrown when a transfer is stopped. A separate type so the caller can tell
 * it from a real failure.
 */
class TransferStopped : IOException("stopped, will carry on")
