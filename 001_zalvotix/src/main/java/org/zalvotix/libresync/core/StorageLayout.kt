/*
 * Works out every local folder path for a sync pair from plain strings, with no Android calls.
 * Server-supplied names are made into safe single path components, and defaultPath joins them
 * under the LibreSync root. place or target then wraps that path as a LocalTarget, either a direct
 * path or a spot inside a MediaStore collection. For checks, pathOf turns any target back into a
 * relative path, and clashReason runs the case-insensitive clashes test against every other pair.
 * rebase is separate: it carries local mtimes over into sync records.
 */
package org.zalvotix.libresync.core

import java.net.URLDecoder

/**
 * Where Libre Sync puts synced folders on external storage.
 *
 * Everything goes under one folder right in the root, named `LibreSync`:
 *
 *   LibreSync/<source>/<server>/<folder>/
 *
 *   <source>   ownCloud · Nextcloud · ZalvoTix · WebDAV
 *   <server>   the host, unique per account ("nextcloud.example.com", ... (2) on a clash)
 *   <folder>   a human folder name
 *
 * Besides that, a pair can be placed into the phone media collection that
 * matches its folder kind, and the overlap rail keeps two pairs from syncing
 * into the same folder or into one another's.
 *
 * Everything in here is pure: same input, same path, and the whole layout can be
 * decided and tested without a phone in sight.
 */
object StorageLayout {

    /** The visible root folder, in the external-storage root. */
    const val ROOT = "LibreSync"

    /** The folder name for a source kind; anything unknown is plain WebDAV. */
    fun sourceDir(kind: String): String = when (kind.uppercase()) {
        "NEXTCLOUD" -> "Nextcloud"
        "OWNCLOUD" -> "ownCloud"
        "ZALVOTIX" -> "ZalvoTix"
        else -> "WebDAV"
    }

    // ---- names --------------------------------------------------------------

    /**
     * Whatever the server hands us ("Meine Fotos", a username, an account)
     * becomes a single path component: no slashes, no control characters, no
     * reserved characters, no leading or trailing dots, at most 80 characters.
     */
    fun safeName(name: String, fallback: String = ROOT): String {
        // Each forbidden character becomes '_' rather than being dropped, so "..Meine:Fotos."
        // comes out as "Meine_Fotos". The second trim removes spaces that the 80-character cut can
        // leave at the end.
        val clean = name
            .map { c -> if (c == '/' || c == '\\' || c.code < 0x20 || c in ":*?\"<>|") '_' else c }
            .joinToString("")
            .trim()
            .trim('.', ' ')
            .take(80)
            .trim()
        // A name that cleans down to nothing, such as "..." or "", yields the fallback instead of
        // an empty component.
        return clean.ifBlank { fallback }
    }

    /**
     * The server folder under LibreSync: the host name, unique. Two servers
     * with the same name are told apart with " (2)", " (3)"...
     */
    fun uniqueServerDir(wanted: String, taken: Collection<String>): String {
        val base = safeName(wanted, fallback = "Server")
        // Taken names are lowercased so that a clash is found regardless of case, as on
        // case-insensitive storage.
        val used = taken.map { it.lowercase() }.toSet()
        if (base.lowercase() !in used) return base
        var n = 2
        while (true) {
            val candidate = "$base ($n)"
            // If "Cloud.Example.com" is taken, "cloud.example.com" becomes "cloud.example.com
            // (2)". The loop ends because the taken set is finite.
            if (candidate.lowercase() !in used) return candidate
            n++
        }
    }

    /** The readable form of a server URL used as a folder name. */
    fun hostDir(server: String): String {
        val host = server.substringAfter("://").substringBefore('/').substringAfter('@')
        return safeName(host, fallback = "Server")
    }

    /**
     * The whole target folder of a pair, relative to external-storage root,
     * trailing slash included.
     */
    fun defaultPath(sourceDir: String, serverDir: String, folder: String): String =
        "$ROOT/${safeName(sourceDir)}/${safeName(serverDir, "Server")}/${safeName(folder)}/"

    // ---- media placement ----------------------------------------------------

    /** The MediaStore collection a pair's material belongs to, per its folder kind. */
    fun collectionFor(kind: FolderKind): MediaCollection = when (kind) {
        FolderKind.MUSIC -> MediaCollection.MUSIC
        FolderKind.VIDEO -> MediaCollection.MOVIES
        FolderKind.PHOTOS -> MediaCollection.PICTURES
        FolderKind.OTHER -> MediaCollection.DOCUMENTS
    }

    /**
     * The automatic location of a pair: with [direct] the path as it is,
     * otherwise that path inside the media collection matching its kind.
     */
    fun place(path: String, kind: FolderKind, direct: Boolean): LocalTarget =
        if (direct) LocalTarget.Path(path) else {
            // Unlike a direct Path, a Media target stores the path with its leading and trailing
            // slashes removed.
            LocalTarget.Media(collectionFor(kind), path.trim('/'))
        }

    /**
     * The target of a pair as it is set up: a custom place or the camera keeps
     * the pair's own target, everything else gets the automatic placement.
     */
    fun target(pair: FolderPair, path: String, direct: Boolean): LocalTarget =
        if (pair.customPlace || pair.local == LocalTarget.Camera) pair.local
        else place(path, pair.kind, direct)

    // ---- the rails: deterministic path derivation ---------------------------

    /** The relative path a target holds, or null when it has none. */
    fun pathOf(t: LocalTarget): String? = when (t) {
        is LocalTarget.Path -> t.relativePath
        is LocalTarget.Media -> t.relativePath
        // A camera target has no path of its own, so the phone's standard camera folder stands in
        // for overlap checks.
        LocalTarget.Camera -> LocalTarget.Camera.RELATIVE_PATH
        is LocalTarget.Tree -> treePath(t.uri)
        LocalTarget.None -> null
    }

    /** The primary-storage path a tree pick points at, or null. */
    fun treePath(uri: String): String? {
        val marker = "/tree/"
        val i = uri.indexOf(marker)
        // Only tree picks from the external-storage documents provider are understood. Any other
        // provider, or a URI without "/tree/", gives null.
        if (i < 0 || !uri.startsWith("content://com.android.externalstorage.documents")) return null
        val id = try {
            // A tree such as "/tree/primary%3AMusic%2FRock" decodes to "primary:Music/Rock" and
            // ends as "Music/Rock/".
            URLDecoder.decode(uri.substring(i + marker.length).substringBefore('/'), "UTF-8")
        } catch (e: Exception) {
            return null
        }
        // Volumes other than primary storage, such as an SD card, get no path.
        if (!id.startsWith("primary:")) return null
        val path = id.removePrefix("primary:").trim('/')
        // Picking the root of primary storage gives the empty path.
        return if (path.isEmpty()) "" else "$path/"
    }

    /**
     * Two folders clash when they are the same or one lies inside the other,
     * compared case-insensitively.
     */
    fun clashes(a: String, b: String): Boolean {
        val x = norm(a)
        val y = norm(b)
        // Because norm appends '/', "Music/" and "Music2/" do not clash, while "Music/" and
        // "music/Rock/" do. An empty path clashes with every path.
        return x == y || x.startsWith(y) || y.startsWith(x)
    }

    /** Why [target] clashes with another pair's folder, in words, or null when it does not. */
    fun clashReason(id: String, target: LocalTarget, pairs: List<FolderPair>): String? {
        // Camera pairs are left out on both sides here and below, so several pairs can share the
        // camera folder.
        if (target == LocalTarget.Camera) return null
        val mine = pathOf(target) ?: return null
        // Pairs are checked in list order and only the first clash is reported. The pair's own
        // entry is skipped by id.
        pairs.forEach { other ->
            if (other.id == id) return@forEach
            if (other.local == LocalTarget.Camera) return@forEach
            val theirs = pathOf(other.local) ?: return@forEach
            if (clashes(mine, theirs)) {
                if (norm(mine) == norm(theirs)) {
                    return "${FolderDefaults.shown(other.name)} already syncs into this folder. Pick another one."
                }
                return "This folder is inside ${FolderDefaults.shown(other.name)}'s folder, or holds it. Pick one of its own."
            }
        }
        return null
    }

    /**
     * Slashes are made uniform so that "a", "/a/" and "A/" all compare as "a/".
     */
    private fun norm(p: String): String = p.trim('/').lowercase().let { if (it.isEmpty()) "" else "$it/" }

    /**
     * Records whose moved local entry is a file of the same size take over
     * that entry's mtime; all other records stay as they are.
     */
    fun rebase(
        records: Map<String, SyncRecord>,
        moved: Map<String, LocalEntry>,
    ): Map<String, SyncRecord> = records.mapValues { (path, r) ->
        val e = moved[path]
        // Directories, and files whose size differs from the recorded localSize, keep their old
        // record untouched.
        if (e != null && !e.isDir && e.size == r.localSize) {
            r.copy(localMtime = e.mtime)
        } else {
            r
        }
    }
}
