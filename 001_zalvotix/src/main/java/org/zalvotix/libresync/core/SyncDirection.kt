/*
 * Three sync directions: both ways, or one way up or down.
 */
package org.zalvotix.libresync.core

enum class SyncDirection { TWO_WAY, ONE_WAY_UP, ONE_WAY_DOWN }
