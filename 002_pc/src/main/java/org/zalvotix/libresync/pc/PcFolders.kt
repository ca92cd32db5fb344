/*
 * Derives each server folder's initial FolderPair, choosing its local path and direction, and
 * supplies the per-pair path filter used while syncing a shared tree. pairFor picks the local
 * folder through upFrom for uploads and downInto for downloads. filter decides each relative path
 * and hands Photos backups on to isPhotoOrVideo, while clash and shown help compare and display
 * local folders.
 */
package org.zalvotix.libresync.pc

import java.io.File
import org.zalvotix.libresync.core.FolderDefaults
import org.zalvotix.libresync.core.FolderKind
import org.zalvotix.libresync.core.FolderPair
import org.zalvotix.libresync.core.LocalTarget
import org.zalvotix.libresync.core.LpFolder
import org.zalvotix.libresync.core.MediaTypes
import org.zalvotix.libresync.core.ServerFolder
import org.zalvotix.libresync.core.StorageLayout
import org.zalvotix.libresync.core.SyncDirection
import org.zalvotix.libresync.core.TransferNames

/** Builds mappings from the server's folders, and defines what belongs in a sync tree. */
object PcFolders {
    /** Turning a cloud folder ON while it is off, locked and has never synced enables it as TWO_WAY
     *  and makes it changeable. Any other switch only sets the enabled flag to [on]. */
    fun switched(p: FolderPair, on: Boolean, cloud: Boolean, everSynced: Boolean): FolderPair {
        // All five conditions must hold for the upgrade; switching off, or switching on a folder
        // that has synced before, leaves direction and canChange as they were.
        return if (cloud && on && !p.enabled && !p.canChange && !everSynced) {
            p.copy(enabled = true, direction = SyncDirection.TWO_WAY, canChange = true)
        } else {
            p.copy(enabled = on)
        }
    }

    /**
     * The initial pair for one server folder [f]. An upload folder backs up the kind's user folder
     * ([upFrom]); a Photos upload goes under a folder named after the computer on the server.
     * A download folder lands in [downInto], with an own subfolder only when more than one server
     * folder shares its kind and direction, so they never merge.
     */
    fun pairFor(
        f: LpFolder,
        all: List<LpFolder>,
        source: String,
        serverDir: String,
        computer: String,
        paths: PcPaths,
    ): FolderPair {
        val base = FolderDefaults.suggest(ServerFolder(f.name, f.bytes), computer, source)
        // Counts folders of the same kind and the same up flag, f included, so own is true only
        // when another folder matches; two download MUSIC folders each get their own subfolder.
        val own = all.count { it.kind == f.kind && it.up == f.up } > 1
        return if (f.up) {
            // With a computer named Desk, a Photos upload goes to /<name>/Desk. A blank name falls
            // back to Computer, and safeDirName is applied either way.
            val remote = "/${f.name}" + if (f.kind == FolderKind.PHOTOS) "/${FolderDefaults.safeDirName(computer.ifBlank { "Computer" })}" else ""
            base.copy(
                remotePath = remote,
                kind = f.kind,
                direction = SyncDirection.ONE_WAY_UP,
                local = LocalTarget.Path(upFrom(f.kind, paths).path),
                enabled = f.on,
                canChange = f.canChange,
            )
        } else {
            base.copy(
                remotePath = "/${f.name}",
                kind = f.kind,
                direction = SyncDirection.ONE_WAY_DOWN,
                local = LocalTarget.Path(downInto(f.kind, serverDir, f.name, own, paths).path),
                // "other" folders start OFF — the user opts in per folder from the switch.
                enabled = f.on && f.kind != FolderKind.OTHER,
                canChange = f.canChange,
            )
        }
    }

    /**
     * Where a download folder lands on this PC, by the folder's kind: Music -> MUSIC/<server>,
     * Videos -> VIDEOS/<server>, Photos -> PICTURES/<server>, with [folder] nested inside when [own].
     * Other has no fixed folder, so it goes to ~/LibreSync/<server>/<folder>.
     */
    fun downInto(
        kind: FolderKind,
        serverDir: String,
        folder: String,
        own: Boolean,
        paths: PcPaths,
    ): File {
        // The server directory name passes through safeName, with Server as its fallback, before
        // it forms any path.
        val server = StorageLayout.safeName(serverDir, "Server")
        val top = when (kind) {
            FolderKind.MUSIC -> File(paths.userDir("MUSIC"), server)
            FolderKind.VIDEO -> File(paths.userDir("VIDEOS"), server)
            FolderKind.PHOTOS -> File(paths.userDir("PICTURES"), server)
            // Other returns straight out of the when, so it always gets the folder subfolder
            // whatever own is; server Home with folder Docs gives ~/LibreSync/Home/Docs if
            // safeName keeps both names.
            FolderKind.OTHER -> return File(File(paths.home, "LibreSync"), "$server/${StorageLayout.safeName(folder)}")
        }
        // Only the three media kinds reach here; Music with own true gives
        // MUSIC/<server>/<folder>.
        return if (own) File(top, StorageLayout.safeName(folder)) else top
    }

    /** Our storage folder for a backup by kind — where a one-way-up backup reads from. */
    fun upFrom(kind: FolderKind, paths: PcPaths): File = when (kind) {
        // Music and Video read their own user folders, and every other kind, Other included, reads
        // from PICTURES.
        FolderKind.MUSIC -> paths.userDir("MUSIC")
        FolderKind.VIDEO -> paths.userDir("VIDEOS")
        else -> paths.userDir("PICTURES")
    }

    /**
     * Which of OUR relative paths belong in [pair]'s turn of the shared tree.
     *  - dotfiles, anything under a dot folder, transfer temporaries and `.part` files never belong;
     *  - a one-way backup skips paths under any top-level directory in [serverDirs];
     *  - a one-way Photos backup takes only photos and videos.
     * [serverDirs] are the top-level source directories; pass EVERY source's so a backup never
     * swallows another source's mirrors.
     */
    fun filter(pair: FolderPair, serverDirs: Collection<String>): (String) -> Boolean = { rel ->
        val segs = rel.split('/')
        val hidden = segs.any { it.startsWith(".") }
        when {
            // Any segment starting with a dot rejects the path, so a/.cache/b and .hidden are both
            // dropped before the other checks.
            hidden -> false
            TransferNames.isTemp(rel) || rel.endsWith(".part") -> false
            // A one-way backup folder must NOT carry another source's mirror — Other nests under
            // ~/LibreSync/<source>/, so without this it would swallow them.
            pair.direction == SyncDirection.ONE_WAY_UP && segs.size > 1 &&
                segs.first() in serverDirs -> false
            // The server-directory check before this needs at least two segments, so a top-level
            // file whose name matches a server directory is still kept; Photos backups then filter
            // by media type.
            pair.direction == SyncDirection.ONE_WAY_UP && pair.kind == FolderKind.PHOTOS ->
                isPhotoOrVideo(rel, segs.size)
            else -> true
        }
    }

    /**
     * What a one-way (backup) Photos folder uploads: photos and videos only. The allowlist is the
     * media [MediaTypes] reports as image/video plus common RAW formats. Paths without an extension
     * are kept.
     */
    private fun isPhotoOrVideo(rel: String, segs: Int): Boolean {
        val ext = MediaTypes.extension(rel)
        // An empty extension, as MediaTypes reports it, keeps the path without a MIME lookup.
        if (ext.isEmpty()) return true
        val mime = MediaTypes.mimeType(rel)
        if (mime.startsWith("image/") || mime.startsWith("video/")) return true
        // RAW camera originals may not map to an image MIME type, so allow them by extension too.
        return ext in setOf("heic", "heif", "avif", "dng", "cr2", "nef", "arw", "raf", "orf", "rw2")
    }

    /** Two pair folders clash when one is a prefix of the other. */
    fun clash(a: String, b: String): Boolean {
        // Appending a slash prevents false prefixes: /a/b and /a/bc become /a/b/ and /a/bc/, which
        // don't clash, while /a and /a/b do, and equal paths clash too.
        val x = a.trimEnd('/') + "/"
        val y = b.trimEnd('/') + "/"
        return x.startsWith(y) || y.startsWith(x)
    }

    /** Show a path with the home dir collapsed to `~/`. */
    fun shown(path: String, paths: PcPaths): String {
        val home = paths.home.path.trimEnd('/')
        // The $home/ check stops a sibling such as /home/userx from collapsing when home is
        // /home/user, and home itself becomes ~.
        return if (path == home || path.startsWith("$home/")) "~" + path.removePrefix(home) else path
    }
}
