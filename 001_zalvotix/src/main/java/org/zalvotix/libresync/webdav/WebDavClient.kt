/*
 * Exposes one folder on a WebDAV server as a RemoteStore, building every URL from an account root
 * plus the folder's path segments. Each request goes through execute, which adds the Authorization
 * header and retries once after a 401, and then through ensureOk, which turns error statuses into
 * exceptions. Listing walks the tree one level at a time, optionally on a thread pool, and then
 * rebuilds the result breadth-first. Uploads take one of three routes: sliced uploads to a
 * separate upload area, a temp file moved into place, or a plain conditional PUT. All instances
 * share one connection pool, and each instance keeps a volatile chunking flag for the session.
 */
package org.zalvotix.libresync.webdav

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.ConnectionPool
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import okio.BufferedSink

import org.zalvotix.libresync.core.ChunkPlan
import org.zalvotix.libresync.core.FoundCopy
import org.zalvotix.libresync.core.MediaTypes
import org.zalvotix.libresync.core.RemoteEntry
import org.zalvotix.libresync.core.RemoteStore
import org.zalvotix.libresync.core.SafePath
import org.zalvotix.libresync.core.ServerFolder
import org.zalvotix.libresync.core.TransferNames
import org.zalvotix.libresync.core.UploadCondition

/**
 * The WebDAV server folder as a [RemoteStore]. Paths are relative to
 * the folder root.
 *
 * The tree is listed one folder level at a time, with up to
 * [LIST_PARALLEL] folders in flight.
 */
class WebDavClient(
    private val http: OkHttpClient,
    accountRoot: String,
    remotePath: String,
    private val auth: DavAuth,
    /**
     * Upload to a temp name and MOVE it over the file, when a resume
     * key is given. Off by default.
     */
    private val tempUploads: Boolean = false,
    private val listParallel: Int = LIST_PARALLEL,
) : RemoteStore {

    constructor(http: OkHttpClient, server: String, userId: String, remotePath: String, auth: DavAuth)
        : this(http, accountRootFor(server, userId), remotePath, auth)

    // Pinned to HTTP/1.1 and the shared connection pool.
    private val wire: OkHttpClient = http.newBuilder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .connectionPool(POOL)
        .build()
    // The folder path, added to URLs one segment at a time.
    private val folderSegments: List<String> =
        remotePath.split('/').filter { it.isNotBlank() }
    /**
     * The account root without its trailing slash. A parse of ".../files/u1/" ends in an empty
     * segment, which is removed so that later segments append after "u1".
     */
    private val userUrl: HttpUrl =
        accountRoot.trim().toHttpUrl().let { base ->
            val b = base.newBuilder()
            val segs = base.pathSegments
            if (segs.isNotEmpty() && segs.last().isEmpty()) b.removePathSegment(segs.size - 1)
            b.build()
        }
    /**
     * For example, userUrl ".../files/u1" and remotePath "/Photos/Trips/" give
     * ".../files/u1/Photos/Trips/". The final empty segment keeps the trailing slash that marks a
     * collection.
     */
    private val rootUrl: HttpUrl = run {
        val b = userUrl.newBuilder()
        folderSegments.forEach { b.addPathSegment(it) }
        b.addPathSegment("").build()
    }
    /**
     * Other methods compare this prefix with each resolved href to tell rows inside the folder
     * from rows outside it.
     */
    private val rootSegments: List<String> =
        rootUrl.pathSegments.filter { it.isNotEmpty() }
    // ".../remote.php/dav/files/USER" has its upload area at
    // ".../remote.php/dav/uploads/USER/"; other servers have none.
    private val uploadsUrl: HttpUrl? = run {
        val segs = userUrl.pathSegments
        val i = segs.indexOf("remote.php")
        // Matches only when "remote.php" is followed by exactly "dav", "files" and a non-empty
        // last segment. For [remote.php, dav, files, u1], i is 0 and the size is 4.
        if (i >= 0 && segs.size == i + 4 && segs[i + 1] == "dav" && segs[i + 2] == "files" &&
            segs[i + 3].isNotEmpty()
        ) {
            // Replaces "files" with "uploads" and adds a trailing slash.
            userUrl.newBuilder().setPathSegment(i + 2, "uploads").addPathSegment("").build()
        } else {
            null
        }
    }
    // Cleared for the session once the server turns chunked uploads down.
    @Volatile
    private var chunking = true
    /**
     * Same protocol and pool as wire, with a 15-minute read timeout. Only the final MOVE calls use
     * it.
     */
    private val slowHttp: OkHttpClient by lazy {
        wire.newBuilder().readTimeout(15, TimeUnit.MINUTES).build()
    }

    fun checkAccess() {
        // Any non-2xx answer throws from ensureOk, so a normal return means the folder could be
        // read with the current sign-in.
        propfind(rootUrl, 0)
    }

    fun listFolders(): List<ServerFolder> =
        propfind(rootUrl, 1).mapNotNull { r ->
            if (!r.isDir) return@mapNotNull null
            // An href may be absolute or relative, so it is resolved against rootUrl. Hrefs that
            // cannot be resolved are dropped.
            val segs = (rootUrl.resolve(r.href) ?: return@mapNotNull null)
                .pathSegments.filter { it.isNotEmpty() }
            // Keeps rows exactly one segment below the root, which also drops the root's own row.
            // With root segments [remote.php, dav, files, u1, Photos], the href
            // ".../Photos/Trips/" has 6 segments and the matching prefix, so it yields "Trips".
            if (segs.size == rootSegments.size + 1 && segs.take(rootSegments.size) == rootSegments)
                ServerFolder(segs.last(), r.treeSize, r.external)
            else null
        }

    /**
     * The folder's ETag. With [create], a folder that gives none is
     * created first and asked again.
     */
    fun rootEtagReady(create: Boolean): String? {
        // rootEtag returns null on any IOException as well, so a failed PROPFIND also leads to
        // creation when create is set.
        rootEtag()?.let { return it }
        if (!create) return null
        ensureRoot()
        return rootEtag()
    }

    /**
     * Create the folder root and any missing parents.
     */
    fun ensureRoot() {
        // Issues MKCOL one level at a time from the account root, so each parent exists before its
        // child.
        val b = userUrl.newBuilder()
        folderSegments.forEach { seg ->
            b.addPathSegment(seg)
            // Each MKCOL URL is a copy with a trailing slash, while b keeps growing without one.
            val url = b.build().newBuilder().addPathSegment("").build()
            execute(Request.Builder().url(url).method("MKCOL", null)).use { resp ->
                // 405: already exists. 403 counts as existing only when
                // the segment verifiably exists.
                if (resp.code == 405) return@forEach
                if (resp.code == 403 && exists(url)) return@forEach
                // Any other status throws, for example 409 or 507.
                ensureOk(resp, "MKCOL $seg")
            }
        }
    }

    /**
     * A Depth 0 PROPFIND that returns at least one row counts as existing. Any IOException,
     * including NotFoundException, counts as absent.
     */
    private fun exists(url: HttpUrl): Boolean = try {
        propfind(url, 0).isNotEmpty()
    } catch (e: IOException) {
        false
    }

    override fun rootEtag(): String? = try {
        // Returns null when there is no row, the row has no ETag, or the request failed.
        propfind(rootUrl, 0).firstOrNull()?.etag
    } catch (e: IOException) {
        null
    }

    override fun list(): Map<String, RemoteEntry> {
        val found = ConcurrentHashMap<String, List<RemoteEntry>>()
        // "" is the root. Each pass fetches the children of every folder in level and stores them
        // in found under that folder's path.
        var level = listOf("")
        // One worker: no pool at all, the level's folders walked in turn.
        val pool = if (listParallel > 1) Executors.newFixedThreadPool(listParallel) else null
        try {
            while (level.isNotEmpty()) {
                // A level with a single folder runs on the calling thread. Larger levels get one
                // job per folder.
                if (pool != null && level.size != 1) {
                    val jobs = level.map { dir -> pool.submit(Callable { found[dir] = childrenOf(dir) }) }
                    // Waits for the jobs in order. The first failure rethrows its cause, unwrapped
                    // from ExecutionException, and ends the whole listing.
                    for (j in jobs) {
                        try {
                            j.get()
                        } catch (e: ExecutionException) {
                            throw e.cause ?: e
                        } catch (e: InterruptedException) {
                            // Restores the interrupt flag before giving up.
                            Thread.currentThread().interrupt()
                            throw IOException("stopped while listing the server")
                        }
                    }
                } else {
                    level.forEach { dir -> found[dir] = childrenOf(dir) }
                }
                // getValue cannot miss here, because every folder of the level has been stored by
                // this point. The next level is the child folders' paths.
                level = level.flatMap { dir -> found.getValue(dir).filter { it.isDir }.map { it.path } }
            }
        } finally {
            // Cancels jobs still running when a failure ended the walk.
            pool?.shutdownNow()
        }
        // Assemble the map breadth-first from the root, so its order does
        // not depend on which worker returned first.
        val out = LinkedHashMap<String, RemoteEntry>()
        // The second pass starts from "". Children keep the order of each server response, and
        // folders are visited in the order they were found.
        val queue = ArrayDeque(listOf(""))
        while (queue.isNotEmpty()) {
            val dir = queue.removeFirst()
            for (e in found[dir] ?: emptyList()) {
                out[e.path] = e
                if (e.isDir) queue.add(e.path)
            }
        }
        return out
    }

    // Only the parent's own rows; deeper rows are walked by their own
    // parent's listing.
    private fun childrenOf(dir: String): List<RemoteEntry> =
        entriesOf(urlFor(dir, isDir = true), 1).filter {
            // Keeps only direct children: for dir "a", "a/b" is kept and "a/b/c" is not. For the
            // root, "x" has no '/', so it maps to "" and is kept.
            it.path.substringBeforeLast('/', "") == dir
        }

    /**
     * A Depth 0 PROPFIND on the file URL without a trailing slash. Returns null when no row has
     * exactly this path; entriesOf drops the root's own row, so stat("") gives null.
     */
    override fun stat(path: String): RemoteEntry? =
        entriesOf(urlFor(path, isDir = false), 0).firstOrNull { it.path == path }

    override fun download(path: String, out: OutputStream) {
        // A whole download from byte 0 with no ETag; the offset passed to the sink is ignored.
        download(path, 0L, null) { out }
    }

    /**
     * sink receives the offset where the body begins: from on a matching 206, otherwise 0, so the
     * caller knows whether to append or start over.
     */
    override fun download(path: String, from: Long, etag: String?, sink: (Long) -> OutputStream) {
        val b = Request.Builder().url(urlFor(path, isDir = false)).get()
            // Transparent gzip would decompress a range mid-stream.
            .header("Accept-Encoding", "identity")
        // A resumed download carries the ETag as If-Range, so a changed
        // file comes whole instead of being appended. Weak tags are not
        // sent, and without a validator the download starts over.
        val validator = etag?.trim()?.takeIf { from > 0 && it.isNotEmpty() && !it.startsWith("W/") }
        // For example, from 1000 with ETag "\"abc\"" sends Range "bytes=1000-" plus If-Range. When
        // from is 0, or the tag is weak or blank, a plain GET is sent.
        if (validator != null) b.header("Range", "bytes=$from-").header("If-Range", validator)
        execute(b).use { resp ->
            // 416: the range no longer fits the server's file. Start over.
            if (resp.code == 416 && validator != null) {
                // The retry has no validator, so this branch cannot run twice.
                download(path, 0L, null, sink)
                return
            }
            ensureOk(resp, "GET $path")
            // A 206 must start at the requested byte. "bytes 1000-4999/5000" gives 1000, which
            // matches from 1000; any other start throws rather than write bytes at the wrong
            // offset.
            val base = if (resp.code == 206) {
                rangeStart(resp.header("Content-Range"))?.takeIf { it == from }
                    ?: throw IOException("GET $path: the server sent another part of the file")
            } else {
                0L
            }
            // The stream returned by sink is not closed here.
            resp.body.byteStream().use { input -> input.copyTo(sink(base), BUFFER) }
        }
    }

    override fun readPiece(path: String, from: Long, length: Int, size: Long, etag: String?): ByteArray? {
        // last is inclusive: from 0 with length 4096 asks for "bytes=0-4095".
        val last = from + length - 1
        val b = Request.Builder().url(urlFor(path, isDir = false)).get()
            .header("Accept-Encoding", "identity")
            .header("Range", "bytes=$from-$last")
        // When the strong tag no longer matches, the server sends 200 with the whole file, and the
        // code below returns null.
        etag?.trim()?.takeIf { it.isNotEmpty() && !it.startsWith("W/") }?.let { b.header("If-Range", it) }
        return execute(b).use { resp ->
            // 416: the file is no longer as long as remembered.
            if (resp.code == 416) return null
            // Every mismatch below returns null rather than throwing; only error statuses such as
            // 404 throw.
            ensureOk(resp, "GET $path")
            // 200: the server sent the whole file instead of the range.
            if (resp.code != 206) return null
            // Exactly the range asked, of a file of the remembered size.
            if (resp.header("Content-Range")?.trim() != "bytes $from-$last/$size") return null
            val input = resp.body.byteStream()
            // A null from FoundCopy.read also gives null.
            val piece = FoundCopy.read(input, length) ?: return null
            // One byte more would mean the server ignored the range.
            return if (input.read() < 0) piece else null
        }
    }

    override fun upload(path: String, length: Long, open: () -> InputStream, condition: UploadCondition, resumeKey: String?) {
        val uploads = uploadsUrl
        // Sliced upload needs an upload area, chunking still on, a resume key and at least
        // ChunkPlan.THRESHOLD bytes (10 MiB). If chunkedUpload returns false, the temp or plain
        // route below runs instead.
        if (uploads != null && chunking && resumeKey != null && length >= ChunkPlan.THRESHOLD) {
            if (chunkedUpload(uploads, path, length, open, condition, resumeKey)) return
        }
        // The temp route runs only when tempUploads is set and a resume key is given.
        if (tempUploads && resumeKey != null) {
            uploadViaTemp(path, length, open, condition, resumeKey)
            return
        }
        put(urlFor(path, isDir = false), path, length, open, condition)
    }

    private fun put(url: HttpUrl, path: String, length: Long, open: () -> InputStream, condition: UploadCondition) {
        // The body is the whole file, from offset 0, with its MIME type taken from the path.
        val b = Request.Builder().url(url).put(slice(open, 0L, length, MediaTypes.mimeType(path)))
        when (condition) {
            is UploadCondition.None -> {}
            is UploadCondition.MustNotExist -> b.header("If-None-Match", "*")
            is UploadCondition.IfMatch -> b.header("If-Match", condition.etag)
        }
        // The server enforces the condition through the header: If-None-Match "*" for
        // MustNotExist, If-Match with the tag for IfMatch, and no header for None.
        execute(b).use { resp ->
            // 412: the file changed since the listing.
            if (resp.code == 412) throw IOException("changed on server since last listing, will retry")
            ensureOk(resp, "PUT $path")
        }
    }

    /**
     * A file of 10 MiB or more goes up in slices: MKCOL an upload
     * directory, PUT each missing slice, then MOVE ".file" over the
     * destination. An interrupted send leaves its slices for the next
     * run to skip. Returns false when the server does not take chunked
     * uploads (the caller uploads whole), remembering it for the session.
     */
    private fun chunkedUpload(
        uploads: HttpUrl,
        path: String,
        length: Long,
        open: () -> InputStream,
        condition: UploadCondition,
        key: String,
    ): Boolean {
        // Sent as Destination with the MKCOL, with each slice and with the final MOVE.
        val dest = urlFor(path, isDir = false).toString()
        // The directory name is derived from path, length and key. A 405 below means a directory
        // by that name is already there, and its slices are reused.
        val dir = uploads.newBuilder()
            .addPathSegment(TransferNames.chunkUploadId(path, length, key))
            .addPathSegment("").build()
        // Slices carry no condition header, so the condition is checked by hand before any bytes
        // go up and again before the MOVE.
        checkCondition(path, condition)
        val plan = ChunkPlan.of(length)
        // have maps each slice name already on the server to its size.
        val have: Map<String, Long> = execute(
            Request.Builder().url(dir).method("MKCOL", null).header("Destination", dest)
        ).use { resp ->
            when (resp.code) {
                201 -> emptyMap()
                405 -> chunksIn(dir) // the directory is already here: resume
                // These statuses turn chunking off for this client, visible to all threads, and
                // the caller falls back to a whole upload.
                404, 403, 501, 400 -> { chunking = false; return false }
                else -> { ensureOk(resp, "MKCOL upload"); emptyMap() }
            }
        }
        // Each index that plan.missing returns for have is sent, with offset and size taken from
        // the plan.
        for (i in plan.missing(have)) {
            val part = dir.newBuilder().addPathSegment(plan.name(i)).build()
            val b = Request.Builder().url(part).header("Destination", dest)
                .header("OC-Total-Length", length.toString())
                .put(slice(open, plan.offset(i), plan.sizeOf(i), "application/octet-stream"))
            execute(b).use { resp -> ensureOk(resp, "PUT part $i of $path") }
        }
        checkCondition(path, condition)
        // The MOVE targets ".file" inside the upload directory. As on the temp route, Overwrite
        // "F" keeps MustNotExist from replacing a file that appeared after the check.
        val move = Request.Builder().url(dir.newBuilder().addPathSegment(".file").build())
            .method("MOVE", null).header("Destination", dest)
            .header("OC-Total-Length", length.toString())
            .header("Overwrite", if (condition is UploadCondition.MustNotExist) "F" else "T")
        // The server assembles the slices within this one MOVE, so it
        // gets a client with a long read timeout.
        execute(move, slowHttp).use { resp ->
            if (resp.isSuccessful) return@use
            // A failed finalize drops the upload directory.
            deleteQuietly(dir)
            // The upload directory is already deleted at this point, so a retry starts with fresh
            // slices.
            if (resp.code == 412) throw IOException("changed on server since last listing, will retry")
            ensureOk(resp, "MOVE $path")
        }
        return true
    }

    private fun chunksIn(dir: HttpUrl): Map<String, Long> = try {
        // The upload directory's own row is a collection and is dropped. Each other row maps its
        // last segment to its size, or -1 when the server gives none.
        propfind(dir, 1).mapNotNull { r ->
            val abs = dir.resolve(r.href) ?: return@mapNotNull null
            val name = abs.pathSegments.lastOrNull { it.isNotEmpty() } ?: return@mapNotNull null
            if (r.isDir) null else name to (r.size ?: -1L)
        }.toMap()
    } catch (e: IOException) {
        emptyMap() // unreadable: upload everything again
    }

    /**
     * Upload to a temp name, then MOVE it over the file.
     */
    private fun uploadViaTemp(
        path: String,
        length: Long,
        open: () -> InputStream,
        condition: UploadCondition,
        key: String,
    ) {
        // The temp file sits inside the folder, at a name derived from path and key.
        val temp = urlFor(TransferNames.uploadTemp(path, key), isDir = false)
        checkCondition(path, condition)
        // The temp name carries no condition; the real condition is checked by hand around this
        // PUT.
        put(temp, path, length, open, UploadCondition.None)
        try {
            // Check again before the MOVE.
            checkCondition(path, condition)
        } catch (e: IOException) {
            deleteQuietly(temp) // or every attempt leaves one
            throw e
        }
        // For MustNotExist, Overwrite "F" makes the server refuse to replace a file that appeared
        // after the check. Otherwise "T".
        val move = Request.Builder().url(temp).method("MOVE", null)
            .header("Destination", urlFor(path, isDir = false).toString())
            .header("Overwrite", if (condition is UploadCondition.MustNotExist) "F" else "T")
        execute(move, slowHttp).use { resp ->
            if (resp.isSuccessful) return@use
            deleteQuietly(temp)
            if (resp.code == 412) throw IOException("changed on server since last listing, will retry")
            ensureOk(resp, "MOVE $path")
        }
    }

    /**
     * The upload condition checked by hand, for writes that are moved
     * into place. A file that is not found counts as absent.
     */
    private fun checkCondition(path: String, condition: UploadCondition) {
        if (condition is UploadCondition.None) return
        val now = statOrNull(path)
        // IfMatch fails only when the file still exists and has an ETag that differs. A vanished
        // file, or one without an ETag, passes.
        val changed = when (condition) {
            is UploadCondition.MustNotExist -> now != null
            is UploadCondition.IfMatch -> now != null &&
                now.etag != null && now.etag != condition.etag
            is UploadCondition.None -> false
        }
        if (changed) throw IOException("changed on server since last listing, will retry")
    }

    /**
     * Only a 404 becomes null. Other failures propagate.
     */
    private fun statOrNull(path: String): RemoteEntry? = try {
        stat(path)
    } catch (e: NotFoundException) {
        null
    }

    private fun deleteQuietly(url: HttpUrl) {
        // The response status is not checked, and IOExceptions are ignored.
        try { execute(Request.Builder().url(url).delete()).close() } catch (e: IOException) {}
    }

    /**
     * A PUT body that can be sent more than once: each write opens the
     * source again and skips to [offset].
     */
    private fun slice(open: () -> InputStream, offset: Long, size: Long, mime: String): RequestBody {
        val type = mime.toMediaType()
        return object : RequestBody() {
            override fun contentType() = type
            // A fixed length, so writeTo must write exactly size bytes.
            override fun contentLength() = size
            override fun writeTo(sink: BufferedSink) {
                // Opening the source on every call lets the same body be written again if the
                // request is sent more than once.
                open().use { input ->
                    skipFully(input, offset)
                    val buf = ByteArray(BUFFER)
                    var left = size
                    while (left > 0) {
                        // Reads at most what is left. A 307200-byte slice reads 262144 bytes and
                        // then 45056.
                        val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                        if (n < 0) throw IOException("the file got shorter while it was being sent")
                        sink.write(buf, 0, n)
                        left -= n
                    }
                }
            }
        }
    }

    override fun mkdir(path: String) {
        // 405: already exists. 403 counts as existing only when the
        // folder verifiably exists.
        execute(Request.Builder().url(urlFor(path, isDir = true)).method("MKCOL", null)).use { resp ->
            if (resp.code == 405) return
            // The URL is the same collection URL used for the MKCOL.
            if (resp.code == 403 && exists(urlFor(path, isDir = true))) return
            ensureOk(resp, "MKCOL $path")
        }
    }

    /**
     * Run the request and retry it once after a 401, when the sign-in
     * changed meanwhile or could be renewed.
     */
    private fun execute(builder: Request.Builder, client: OkHttpClient = wire): Response {
        // The header that was in use when the request was sent; the retry decision compares
        // against it.
        val used = auth.header()
        val first = client.newCall(builder.header("Authorization", used).build()).execute()
        // Any answer other than 401 is returned open, and the caller closes it.
        if (first.code != 401) return first
        val renewed = try {
            // Under the lock on auth, renew is not called when another thread has already changed
            // the header. This lets only one thread renew at a time.
            synchronized(auth) { auth.header() != used || auth.renew() }
        } catch (e: IOException) {
            first.close()
            throw e
        }
        // The 401 is returned, and the caller's ensureOk turns it into AuthRejectedException.
        if (!renewed) return first
        first.close()
        // header() replaces the earlier Authorization value. A second 401 is returned unchanged.
        return client.newCall(builder.header("Authorization", auth.header()).build()).execute()
    }

    /**
     * The rows of a PROPFIND on [url] as root-relative entries. Rows
     * outside the folder or with names [SafePath] refuses are dropped,
     * and with depth above 0 so is the row of [url] itself.
     */
    private fun entriesOf(url: HttpUrl, depth: Int): List<RemoteEntry> {
        // The path of url relative to the root: ".../Photos/Trips/" under a root ending in
        // "Photos" gives "Trips", and the root itself gives "".
        val dirRel = url.pathSegments.filter { it.isNotEmpty() }
            .drop(rootSegments.size).joinToString("/")
        return propfind(url, depth).mapNotNull { r ->
            val abs = url.resolve(r.href) ?: return@mapNotNull null
            val segs = abs.pathSegments.filter { it.isNotEmpty() }
            // Drops rows at or above the root and rows outside it.
            if (segs.size <= rootSegments.size || segs.take(rootSegments.size) != rootSegments)
                return@mapNotNull null
            val names = segs.drop(rootSegments.size)
            // One rejected segment drops the whole row.
            if (!names.all { SafePath.nameOk(it) }) return@mapNotNull null
            val rel = names.joinToString("/")
            if (depth > 0 && rel == dirRel) return@mapNotNull null
            // A missing modification time or size becomes 0.
            RemoteEntry(rel, r.isDir, r.etag, r.mtime ?: 0L, r.size ?: 0L)
        }
    }

    private fun propfind(url: HttpUrl, depth: Int): List<DavResponse> {
        val req = Request.Builder().url(url).header("Depth", "$depth")
            .method("PROPFIND", PROPFIND_BODY.toRequestBody("application/xml; charset=utf-8".toMediaType()))
        return execute(req).use { resp ->
            ensureOk(resp, "PROPFIND")
            DavXml.parse(resp.body.string())
        }
    }

    private fun urlFor(rel: String, isDir: Boolean): HttpUrl {
        // Empty segments are ignored, so "a//b/" addresses root/a/b.
        val parts = rel.split('/').filter { it.isNotEmpty() }
        // An empty path gives rootUrl with its trailing slash, whatever isDir says.
        if (parts.isEmpty()) return rootUrl
        val b = rootUrl.newBuilder()
        // Drop the root's trailing empty segment, add ours, keep the
        // trailing slash for collections.
        b.removePathSegment(b.build().pathSegments.size - 1)
        parts.forEach { b.addPathSegment(it) }
        if (isDir) b.addPathSegment("")
        return b.build()
    }

    /**
     * 2xx passes. Other non-2xx codes, 3xx included, throw. 401 gives AuthRejectedException and
     * 404 gives NotFoundException, which callers catch on their own.
     */
    private fun ensureOk(resp: Response, what: String) {
        if (resp.code == 401)
            throw AuthRejectedException("$what refused (HTTP 401): the server did not accept the sign-in")
        if (resp.code == 403)
            throw IOException("$what refused (HTTP 403): not allowed in this folder")
        if (resp.code == 404)
            throw NotFoundException("$what: not found (HTTP 404), check the server folder")
        if (resp.code == 507)
            throw IOException("$what: the server is out of space (HTTP 507)")
        if (!resp.isSuccessful)
            throw IOException("$what failed (HTTP ${resp.code})")
    }

    /** An HTTP 404 from the server. */
    class NotFoundException(message: String) : IOException(message)

    companion object {
        /** Concurrent PROPFINDs while walking the tree. */
        const val LIST_PARALLEL = 6

        // Shared by every client: up to 16 idle connections, each kept
        // for five minutes.
        private val POOL = ConnectionPool(16, 5, TimeUnit.MINUTES)
        // Copy buffer for uploads and downloads.
        private const val BUFFER = 256 * 1024

        /** Byte offset in a `Content-Range: bytes S-E/T` answer. */
        fun rangeStart(header: String?): Long? =
            header?.trim()?.removePrefix("bytes")?.trim()?.substringBefore('-')?.toLongOrNull()

        /**
         * An input stream may skip less than asked; where it skips
         * nothing, one byte is read instead.
         */
        internal fun skipFully(input: InputStream, n: Long) {
            var left = n
            while (left > 0) {
                val k = input.skip(left)
                // A skip of 0 reads one byte, which either makes progress or reveals the end of
                // the stream.
                if (k > 0) left -= k
                else if (input.read() < 0) throw IOException("the file got shorter while it was being sent")
                else left -= 1
            }
        }

        /**
         * Asks for ETag, last modified time, length, resource type and the server-specific size,
         * permissions and mount type; DavXml parses the answer.
         */
        private const val PROPFIND_BODY =
            """<?xml version="1.0" encoding="utf-8"?>
<d:propfind xmlns:d="DAV:" xmlns:oc="http://owncloud.org/ns" xmlns:nc="http://nextcloud.org/ns"><d:prop><d:getetag/><d:getlastmodified/><d:getcontentlength/><d:resourcetype/><oc:size/><oc:permissions/><nc:mount-type/></d:prop></d:propfind>"""

        /** "https://server" in, "https://server/remote.php/dav/files/USER/" out. */
        fun accountRootFor(server: String, userId: String) =
            server.trim().trimEnd('/').toHttpUrl().newBuilder()
                .apply { listOf("remote.php", "dav", "files", userId).forEach(::addPathSegment) }
                .addPathSegment("")
                .build().toString()
    }
}
