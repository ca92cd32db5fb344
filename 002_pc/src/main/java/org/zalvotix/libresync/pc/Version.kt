package org.zalvotix.libresync.pc

/** The version this build carries. */
const val LIBRESYNC_PC_VERSION = "0.1.13"
