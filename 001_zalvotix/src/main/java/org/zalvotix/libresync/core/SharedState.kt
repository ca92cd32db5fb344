/*
 * Declares four named states as a plain enum with no behavior.
 */
package org.zalvotix.libresync.core

enum class SharedState { READY, NOT_SET_UP, NONE_FOR_YOU, UNAVAILABLE }
