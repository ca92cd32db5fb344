/*
 * Builds the texts for post-pass notices. problem decides whether the problem notice should be
 * posted, left as it is, or cleared, by comparing its key with the key the caller last showed.
 * newFiles words a count of new files by folder kind.
 */
package org.zalvotix.libresync.core

object SyncNotices {

    sealed class Outcome {
        data class Tell(val key: Int, val title: String) : Outcome()
        object Same : Outcome()
        object Clear : Outcome()
    }

    /**
     * What the "there was a problem" notice should say after a pass.
     *
     * The key is -1 for a whole-pass failure, otherwise the failed count.
     * Nothing failed gives [Outcome.Clear]; a key equal to [lastKey] gives
     * [Outcome.Same].
     */
    fun problem(folder: String, failed: Int, wholePass: Boolean,
        lastKey: Int): Outcome {

        // A whole-pass failure takes -1 even when failed is also above zero. Per-file keys are
        // always positive here, so the two cases never share a key.
        val key = when {
            wholePass -> -1
            failed > 0 -> failed
            else -> return Outcome.Clear
        }

        // With a lastKey of 3, a second pass with 3 failures returns Same, so the notice is not
        // re-posted.
        if (key == lastKey) return Outcome.Same

        val title = if (wholePass) {
            "${FolderDefaults.shown(folder)} couldn't sync"
        } else {
            "$failed ${if (failed == 1) "file" else "files"} couldn't sync"
        }
        return Outcome.Tell(key, title)
    }

    fun newFiles(kind: FolderKind, n: Int): String {
        val (one, many) = when (kind) {
            FolderKind.MUSIC -> "song" to "songs"
            FolderKind.VIDEO -> "video" to "videos"
            FolderKind.PHOTOS -> "photo" to "photos"
            FolderKind.OTHER -> "file" to "files"
        }
        // For example, MUSIC with n of 1 gives "1 new song on this phone". A count of 0 takes the
        // plural word.
        return "$n new ${if (n == 1) one else many} on this phone"
    }
}
