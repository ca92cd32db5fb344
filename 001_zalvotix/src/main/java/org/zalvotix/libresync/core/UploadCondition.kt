package org.zalvotix.libresync.core

/** How an upload may or may not replace what is already on the server. */
sealed class UploadCondition {
    /** No precondition: the upload always wins. */
    object None : UploadCondition()
    /** Succeeds only if the destination does not exist yet. */
    object MustNotExist : UploadCondition()
    /** Succeeds only if the destination still has this ETag. */
    data class IfMatch(val etag: String) : UploadCondition()
}
