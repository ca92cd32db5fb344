/*
 * Describes where a folder's local half points. Path and Media each build a slash-ended path
 * relative to the device, and Camera has a fixed one. For example, Path("/a/b/") gives the
 * relative path "a/b/". Tree refers to its location only by URI, and None marks that there is no
 * local folder.
 */
package org.zalvotix.libresync.core

/** Where a folder's local half lives. */
sealed class LocalTarget {
    /** A plain path on the device. */
    data class Path(val path: String) : LocalTarget() {
        /** The path without leading or trailing slashes, ending in one slash. */
        val relativePath: String get() = "${path.trim('/')}/"
    }

    /** An SAF tree, by its URI and a label to show. */
    data class Tree(val uri: String, val label: String) : LocalTarget()

    /** A folder inside one of the MediaStore collections. */
    data class Media(val collection: MediaCollection, val subPath: String) : LocalTarget() {
        /** The collection's top folder, then the sub path if any, ending in a slash. */
        val relativePath: String get() =
            subPath.trim('/').let { if (it.isEmpty()) "${collection.topDir}/" else "${collection.topDir}/$it/" }
    }

    /** The camera folder. */
    object Camera : LocalTarget() {
        /**
         * Uses the same slash-ended form that relativePath produces for Path and Media.
         */
        const val RELATIVE_PATH = "DCIM/Camera/"

        /**
         * Gives the object a plain name in place of the default class-and-hash text.
         */
        override fun toString(): String = "Camera"
    }

    /** No local folder. */
    object None : LocalTarget() {
        /**
         * Gives the object a plain name, the same way Camera does.
         */
        override fun toString(): String = "None"
    }
}
