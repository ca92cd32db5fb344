/*
 * Maps a server folder's name to a content kind by exact match on a short word list, ignoring
 * case, outer spaces and a leading "shared" prefix, then builds a default FolderPair from that
 * kind. kindOf feeds suggest, order and the shared-label helpers, and pairId and safeDirName
 * supply the ids and directory names those defaults use. suggest creates the first pair; ownFolder
 * and targetFor rework an existing pair when the user changes its direction, so its local target
 * matches. The object holds no mutable state.
 */
package org.zalvotix.libresync.core

/**
 * Smart defaults so "choose folders" can be one tap: name the folder
 * ("Music") and you get sensible where/which/how without reading a wall
 * of settings.
 */
object FolderDefaults {

    /**
     * Matching is on the whole base name, so "Music" matches but "My Music" or "Music Old" falls
     * through to OTHER.
     */
    private val MUSIC = setOf("music", "songs", "audio", "musik", "musique", "musica")
    private val VIDEO = setOf("video", "videos", "movies", "movie", "films", "film", "tv", "shows")
    private val PHOTOS = setOf("photos", "photo", "pictures", "picture", "camera", "images", "gallery")

    /**
     * Example: "  Shared_Photos " lowercases and trims to "shared_photos", loses the prefix and
     * separator to become "photos", and returns PHOTOS.
     */
    fun kindOf(name: String): FolderKind {
        val key = baseName(name)
        return when {
            key in MUSIC -> FolderKind.MUSIC
            key in VIDEO -> FolderKind.VIDEO
            key in PHOTOS -> FolderKind.PHOTOS
            else -> FolderKind.OTHER
        }
    }

    /**
     * True when the folder name has the "shared" prefix and the rest of
     * the name is a known content kind (e.g. "Shared Music").
     */
    fun isZalvoTixShared(name: String): Boolean =
        name.trim().lowercase().startsWith("shared") && kindOf(name) != FolderKind.OTHER

    /**
     * Display label: "Shared <content>" folders are shown as "Shared "
     * plus the capitalised rest; any other name is returned unchanged.
     */
    fun shown(name: String): String {
        val t = name.trim()
        if (!isZalvoTixShared(t)) {
            // Non-shared names come back untrimmed, exactly as given.
            return name
        }
        // substring(6) drops the six letters of "shared" that isZalvoTixShared has confirmed,
        // and the rest keeps its case: "shared-music" becomes "Shared Music", and "SHARED_VIDEO"
        // becomes "Shared VIDEO".
        val rest = t.substring(6).trim(' ', '-', '_', '.')
        val tail = if (rest.isNotEmpty()) rest[0].uppercase() + rest.substring(1) else rest
        return "Shared $tail"
    }

    private fun baseName(name: String): String {
        var s = name.trim().lowercase()
        // Shared Music, Shared_Photos - LEADING prefix only:
        // "Music Shared Old" does not lose its suffix.
        if (s.startsWith("shared")) {
            // Separators are trimmed only after the prefix is removed, so "shared - music" reduces
            // to "music".
            s = s.removePrefix("shared").trim(' ', '-', '_', '.')
        }
        return s
    }

    /**
     * Suggest a pair for one server folder.
     *
     * - Music/Video => one-way DOWN into public media, enabled.
     * - Photos => one-way UP named after the phone (e.g. "Photos/Pixel") so
     *   several phones never merge into one stream; disabled.
     * - Other => two-way with no local place yet, disabled.
     *
     * [source] is the account the folder was listed from (see FolderPair.MAIN).
     */
    fun suggest(
        folder: ServerFolder,
        deviceName: String,
        source: String = FolderPair.MAIN,
    ): FolderPair {
        val kind = kindOf(folder.name)
        val remote = "/" + folder.name
        // Derived from the path plus the account, so two accounts with
        // identically named folders get different ids.
        val id = pairId(remote, source)
        return when (kind) {
            FolderKind.MUSIC -> FolderPair(
                id, remote, folder.name, kind,
                SyncDirection.ONE_WAY_DOWN,
                LocalTarget.Media(MediaCollection.MUSIC, safeDirName(folder.name)),
                enabled = true,
                source = source,
            )
            FolderKind.VIDEO -> FolderPair(
                id, remote, folder.name, kind,
                SyncDirection.ONE_WAY_DOWN,
                LocalTarget.Media(MediaCollection.MOVIES, safeDirName(folder.name)),
                enabled = true,
                source = source,
            )
            FolderKind.PHOTOS -> {
                // A blank device name falls back to "Phone", and safeDirName turns slashes into
                // '_' so the owner stays one path segment.
                val owner = deviceName.ifBlank { "Phone" }
                // The id was taken from "/<name>", so "/Photos" with device "Pixel" gets remote
                // path "/Photos/Pixel" while the id stays tied to "/Photos" and the account.
                FolderPair(
                    id, "$remote/${safeDirName(owner)}", folder.name, kind,
                    SyncDirection.ONE_WAY_UP,
                    LocalTarget.Camera,
                    enabled = false,
                    source = source,
                )
            }
            FolderKind.OTHER -> FolderPair(
                id, remote, folder.name, kind,
                SyncDirection.TWO_WAY,
                LocalTarget.None,
                enabled = false,
                source = source,
            )
        }
    }

    /**
     * Turns a pair into a two-way pair on "/<name>", disabled until the
     * user turns it on.
     */
    fun ownFolder(p: FolderPair): FolderPair = p.copy(
        remotePath = "/${p.name}",
        direction = SyncDirection.TWO_WAY,
        // Managed media places and Camera do not carry over; any other
        // target is kept.
        local = if (p.local is LocalTarget.Media || p.local == LocalTarget.Camera) {
            // Media and Camera are the one-way defaults, so a two-way pair drops them; the remote
            // path is rebuilt from name, so "/Photos/Pixel" returns to "/Photos" when name is
            // "Photos".
            LocalTarget.None
        } else {
            p.local
        },
        enabled = false,
    )

    /**
     * Which local target fits a freshly picked direction, so the pair never
     * keeps the opposite direction's stale target. A picked tree always
     * wins; kinds without a downloadable home (Other) go to None.
     */
    fun targetFor(
        kind: FolderKind,
        direction: SyncDirection,
        folderName: String,
        current: LocalTarget,
    ): LocalTarget {
        // A user-picked Tree is returned for every direction and kind, so it survives direction
        // changes.
        if (current is LocalTarget.Tree) return current
        val dir = safeDirName(folderName)
        return when (direction) {
            SyncDirection.ONE_WAY_DOWN -> when (kind) {
                FolderKind.MUSIC -> LocalTarget.Media(MediaCollection.MUSIC, dir)
                FolderKind.VIDEO -> LocalTarget.Media(MediaCollection.MOVIES, dir)
                // Downloaded photos go to PICTURES, because runnable accepts Camera only for
                // one-way uploads.
                FolderKind.PHOTOS -> LocalTarget.Media(MediaCollection.PICTURES, dir)
                FolderKind.OTHER -> LocalTarget.None
            }
            SyncDirection.ONE_WAY_UP -> when (kind) {
                FolderKind.PHOTOS -> LocalTarget.Camera
                else -> LocalTarget.None
            }
            // Without a Tree, a two-way pair stays at None and is not runnable.
            SyncDirection.TWO_WAY -> LocalTarget.None
        }
    }

    /**
     * Checklist order: "Shared <content>" folders first, then kind,
     * then name.
     */
    fun order(folders: List<ServerFolder>): List<ServerFolder> =
        folders.sortedWith(
            compareBy<ServerFolder> { if (isZalvoTixShared(it.name)) 0 else 1 }
                .thenBy { kindOf(it.name).ordinal }
                .thenBy { it.name.lowercase() },
        )

    /**
     * Stable pair id from the path and source account (a 64-bit
     * polynomial hash over the key; the MAIN account key is the bare path).
     */
    fun pairId(remotePath: String, source: String = FolderPair.MAIN): String {
        // pairId("/Music") equals pairId("/Music", "main"); any other source is prefixed, as in
        // "work:/Music".
        val key = if (source == FolderPair.MAIN) remotePath else "$source:$remotePath"
        var h = 1125899906842597L
        // Long arithmetic wraps on overflow, so every UTF-16 code unit of any length of key folds
        // into one 64-bit value.
        for (c in key) {
            h = 31 * h + c.code
        }
        // toHexString reads h as unsigned and drops leading zeros, so an id is "p" plus up to 16
        // hex digits, and a negative h gives all 16.
        return "p" + java.lang.Long.toHexString(h)
    }

    /** Filesystem-safe folder name (for tree paths and device naming). */
    fun safeDirName(name: String): String {
        // Slashes, backslashes, control characters below 0x20 and :*?"<>| each become '_', so
        // "a/b:c" becomes "a_b_c".
        val s = name.map { c ->
            when {
                c == '/' || c == '\\' -> '_'
                c.code < 0x20 -> '_'
                c in ":*?\"<>|" -> '_'
                else -> c
            }
        }.joinToString("").trim().trim('.')
        // Whitespace is trimmed before dots, so "..Mix.." gives "Mix"; a blank result becomes
        // "LibreSync", and cutting to 80 characters comes last.
        return s.ifBlank { "LibreSync" }.take(80)
    }
}
