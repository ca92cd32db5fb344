package org.zalvotix.libresync.core

/** The media collections a folder can be placed in, each with its top folder. */
enum class MediaCollection(val topDir: String) {
    MUSIC("Music"),
    MOVIES("Movies"),
    PICTURES("Pictures"),
    DOCUMENTS("Documents"),
}
