/*
 * Defines an enum with three constants: HOME, VPN and ANYWHERE.
 */
package org.zalvotix.libresync.core

enum class Where { HOME, VPN, ANYWHERE }
