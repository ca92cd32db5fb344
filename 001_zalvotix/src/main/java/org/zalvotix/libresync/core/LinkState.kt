package org.zalvotix.libresync.core

/**
 * Where a link to a server stands.
 * CONNECTED is where a fresh enrollment starts; DISCONNECTED follows a 401, REMOVED a 403 to
 * this device's own request. Neither of the latter changes back by itself.
 */
enum class LinkState { CONNECTED, DISCONNECTED, REMOVED }
