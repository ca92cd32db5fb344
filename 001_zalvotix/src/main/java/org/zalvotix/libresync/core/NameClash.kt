/*
 * Groups local and remote file paths by a comparison key so that two spellings which one
 * case-insensitive drive would treat as a single name fall together. groups builds that map, and
 * losers turns each collision group into the remote paths to set aside. The caller's
 * case-sensitivity check runs only once a collision exists.
 */
package org.zalvotix.libresync.core

import java.text.Normalizer
import java.util.HashMap
import java.util.Locale

/**
 * Detects two different names that are the same name on a case-insensitive drive,
 * such as "Foo.pdf" and "foo.pdf".
 *
 * <p>Pure function of its inputs: whether the drive is case-insensitive is asked
 * of the caller.
 */
object NameClash {

    /** The label for any file set aside as a result of the clash. */
    const val WHY = "another file here has the same name apart from capital letters"

    /**
     * The name AS THE DRIVE SEES IT.
     *
     * NFC first, so the same name in two byte forms gets one key; then lower case.
     * The key is only ever a COMPARISON key, never used to read or write anything.
     */
    fun key(path: String): String =
        Normalizer.normalize(path, Normalizer.Form.NFC).lowercase(Locale.ROOT)

    /**
     * Each returned list has at least two distinct paths sharing one key, in sorted String order
     * because the sets come from sortedSetOf. A path listed both locally and remotely appears
     * once; for example, local "Foo.pdf" plus remote "foo.pdf" gives ["Foo.pdf", "foo.pdf"].
     */
    private fun groups(
        local: Map<String, LocalEntry>,
        remote: Map<String, RemoteEntry>,
    ): Collection<List<String>> {
        val byKey = HashMap<String, MutableSet<String>>()
        // Only files are grouped; folders are left out.
        for ((p, e) in local) if (!e.isDir) byKey.getOrPut(key(p)) { sortedSetOf() }.add(p)
        for ((p, e) in remote) if (!e.isDir) byKey.getOrPut(key(p)) { sortedSetOf() }.add(p)
        // The same spelling on both sides collapses to one set entry, so it alone never counts as
        // a clash.
        return byKey.values.filter { it.size > 1 }.map { it.toList() }
    }

    /**
     * The cloud entries that clash on this drive, to be set aside.
     *
     * Empty on a case-sensitive drive and where nothing clashes; [caseInsensitive]
     * is only asked when something clashes.
     */
    fun losers(
        local: Map<String, LocalEntry>,
        remote: Map<String, RemoteEntry>,
        caseInsensitive: () -> Boolean,
    ): Set<String> {
        val groups = groups(local, remote)
        if (groups.isEmpty() || !caseInsensitive()) return emptySet()
        val out = HashSet<String>()
        for (g in groups) {
            // Prefer the name the drive already holds on disk.
            val winner = g.firstOrNull { it in local } ?: g[0]
            // The winner is the first sorted path held locally, else the first path. For example,
            // in ["Foo.pdf", "foo.pdf"] with only "foo.pdf" local, "foo.pdf" wins and remote
            // "Foo.pdf" is set aside.
            for (p in g) {
                if (p == winner) continue
                if (p in local) continue  // the one on disk: never set aside
                if (remote[p]?.isDir != false) continue
                out.add(p)
            }
        }
        return out
    }
}
