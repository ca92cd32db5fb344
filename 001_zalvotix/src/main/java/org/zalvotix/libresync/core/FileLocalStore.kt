/*
 * Maps slash-separated relative paths onto one local folder for listing, reading and writing.
 * Every path goes through `inside`, which rejects names SafePath refuses and any path that crosses
 * a symbolic link; links met while listing are only recorded for `links()`. Writes fill a part
 * file beside the target and rename it over the target, and `writeResumable` can continue an
 * earlier part file. A read-only store throws on writes and turns removals into no-ops; the
 * callbacks run only after a change is on disk.
 */
package org.zalvotix.libresync.core

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

// One local folder, synced. Walking skips links and our own part files,
// and case sensitivity is learned by writing a probe file.
class FileLocalStore(
    private val root: File,
    private val readOnly: Boolean = false,
    private val afterWrite: (File) -> Unit = {},
    private val afterRemove: (File) -> Unit = {},
) : LocalStore {

    // Only a resolved real path is kept; a missing root is looked at again next time
    private var resolved: File? = null

    // The real path is cached once the root exists; a missing root or a failed resolution returns
    // the raw root uncached, so the next call tries again.
    private val base: File
        get() = resolved ?: run {
            try {
                if (root.exists()) root.toPath().toRealPath().toFile().also { resolved = it } else root
            } catch (e: IOException) {
                root
            }
        }

    // Worked out once: a temp file is made in the root and looked up by its upper-cased name, and
    // finding it there means names ignore case. A read-only or absent root, or a failed probe,
    // counts as case-sensitive.
    override val caseInsensitive: Boolean by lazy {
        if (readOnly || !root.isDirectory) false else try {
            val probe = File.createTempFile("lsprobe", ".tmp", root)
            try {
                File(root, probe.name.uppercase()).exists() // found under another case: names ignore case
            } finally {
                probe.delete()
            }
        } catch (e: Exception) {
            false
        }
    }

    private val linksSeen = CopyOnWriteArrayList<String>()

    val folder: File
        get() = base

    override fun links(): Set<String> = linksSeen.toSet()

    override fun list(): Map<String, LocalEntry> {
        val out = LinkedHashMap<String, LocalEntry>()
        linksSeen.clear()
        if (!base.isDirectory) return out
        walk(base, "", out)
        return out
    }

    private fun walk(dir: File, prefix: String, out: MutableMap<String, LocalEntry>) {
        // Names are sorted so the LinkedHashMap keeps a stable order with each folder before its
        // contents, for example a, a/x, b.
        for (f in dir.listFiles()?.sortedBy { it.name } ?: return) {
            if (f.name.endsWith(PART)) continue
            val rel = prefix + f.name
            when {
                // The link test comes before isDirectory, which would follow the link, so a linked
                // folder is recorded but never entered.
                Files.isSymbolicLink(f.toPath()) -> linksSeen.add(rel)
                f.isDirectory -> {
                    out[rel] = LocalEntry(rel, true, 0, 0)
                    walk(f, "$rel/", out)
                }
                f.isFile -> out[rel] = LocalEntry(rel, false, f.lastModified(), f.length())
            }
        }
    }

    // Each step is checked, not only the last one, so a/b/c fails if a, a/b or a/b/c is a link;
    // empty segments from doubled slashes are skipped.
    private fun inside(path: String): File {
        if (!SafePath.ok(path)) throw IOException("not a name inside this folder: $path")
        var cur = base
        for (name in path.split('/')) {
            if (name.isEmpty()) continue
            cur = File(cur, name)
            if (Files.isSymbolicLink(cur.toPath())) throw IOException("a link, not synced: $path")
        }
        return File(base, path)
    }

    // A part file that is itself a link is deleted first, so the write that follows makes a plain
    // file instead of going through the link.
    private fun cleared(part: File): File {
        if (Files.isSymbolicLink(part.toPath())) Files.delete(part.toPath())
        return part
    }

    override fun openRead(path: String): InputStream {
        val f = inside(path)
        if (!f.isFile) throw FileNotFoundException(path)
        return f.inputStream()
    }

    // Never half there: fill a part file beside the target, then rename.
    override fun write(path: String, fill: (OutputStream) -> Unit): LocalEntry {
        if (readOnly) throw IOException("this folder is only read from")
        val target = inside(path)
        target.parentFile?.mkdirs()
        val part = cleared(File(target.parentFile, target.name + PART))
        try {
            part.outputStream().use { fill(it) }
            // The old target is removed first because File.renameTo may refuse to replace an
            // existing file; between the two steps neither file exists.
            if (target.exists() && !target.delete()) throw IOException("cannot replace $path")
            if (!part.renameTo(target)) throw IOException("cannot finish $path")
        } catch (e: Exception) {
            part.delete()
            throw e
        }
        afterWrite(target)
        return LocalEntry(path, false, target.lastModified(), target.length())
    }

    private fun partOf(path: String): File {
        val target = inside(path)
        return File(target.parentFile, target.name + PART)
    }

    override fun partialLength(path: String): Long {
        val part = partOf(path)
        return if (part.isFile) part.length() else 0
    }

    // Resuming is a part file nobody finished: whatever is already there
    // counts as delivered, and the rest appends.
    override fun writeResumable(path: String, fill: ((Long) -> OutputStream) -> Unit): LocalEntry {
        if (readOnly) throw IOException("this folder is only read from")
        val target = inside(path)
        target.parentFile?.mkdirs()
        val part = cleared(partOf(path))
        var out: OutputStream? = null
        try {
            // The opener closes the stream it gave out before, then cuts the part file to the
            // requested offset and appends from there, so a retry can reopen at a new offset, e.g.
            // 0 and then 1024.
            fill { at ->
                out?.close()
                val stream = FileAt.open(part, at)
                out = stream
                stream
            }
        } finally {
            // Unlike write, a failure here keeps the part file, so partialLength reports it next
            // time.
            out?.close()
        }
        // Fails when fill never called the opener and no earlier part file was left.
        if (!part.isFile) throw IOException("nothing arrived for $path")
        if (target.exists() && !target.delete()) throw IOException("cannot replace $path")
        if (!part.renameTo(target)) throw IOException("cannot finish $path")
        afterWrite(target)
        return LocalEntry(path, false, target.lastModified(), target.length())
    }

    override fun partials(): Set<String> {
        val names = HashSet<String>()
        if (!base.isDirectory || readOnly) return names
        walkPartials(names, base, "")
        return names
    }

    override fun discardPartial(path: String) {
        partOf(path).delete()
    }

    override fun remove(path: String): Boolean {
        if (readOnly) return false
        val f = inside(path)
        if (!f.isFile || !f.delete()) return false
        afterRemove(f)
        return true
    }

    override fun move(from: String, to: String): LocalEntry? {
        if (readOnly) return null
        val source = inside(from)
        val target = inside(to)
        if (!source.isFile || target.exists()) return null
        target.parentFile?.mkdirs()
        if (!source.renameTo(target)) return null
        afterRemove(source)
        afterWrite(target)
        return LocalEntry(to, false, target.lastModified(), target.length())
    }

    override fun removeEmptyDir(path: String): Boolean {
        if (readOnly || path.isEmpty()) return false
        // A path that does not resolve to a real folder inside is just not removed
        val d = try {
            inside(path)
        } catch (e: IOException) {
            return false
        }
        return d.isDirectory && d.list()?.isEmpty() == true && d.delete()
    }

    override fun mkdir(path: String) {
        if (readOnly) return
        val d = inside(path)
        if (!d.isDirectory && !d.mkdirs()) throw IOException("cannot create folder $path")
    }

    // Symlinked folders are skipped, same rule as files
    private fun walkPartials(out: MutableSet<String>, dir: File, prefix: String) {
        // Unlike walk, names are not sorted and only part files are collected, without their
        // suffix, so a/b.txt.libresync-part yields a/b.txt.
        for (f in dir.listFiles() ?: return) {
            val rel = prefix + f.name
            when {
                Files.isSymbolicLink(f.toPath()) -> continue
                f.isDirectory -> walkPartials(out, f, "$rel/")
                f.name.endsWith(PART) -> out.add(rel.removeSuffix(PART))
            }
        }
    }

    private companion object {
        /** Name ending of unfinished part files. */
        const val PART = ".libresync-part"
    }
}
