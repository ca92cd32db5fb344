/*
 * Turns a WebDAV multistatus XML body into a list of DavResponse records. parse builds a
 * namespace-aware DOM parser, visits every DAV response element and merges the props of its
 * 200-status propstats into one record. The children and text helpers select direct child elements
 * by namespace and local name, with DAV as the default namespace. httpDate converts last-modified
 * strings to epoch milliseconds.
 */
package org.zalvotix.libresync.webdav

import java.io.StringReader
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource

/** Dependency-free parser for DAV:multistatus responses. */
object DavXml {

    private const val DAV = "DAV:"
    private const val OC = "http://owncloud.org/ns"
    private const val NC = "http://nextcloud.org/ns"

    // Parse XML safe from hostile input (XXE): forbid DOCTYPE entirely.
    private val HARDENING = listOf(
        "http://apache.org/xml/features/disallow-doctype-decl" to true,
        "http://xml.org/sax/features/external-general-entities" to false,
        "http://xml.org/sax/features/external-parameter-entities" to false,
    )

    fun parse(xml: String): List<DavResponse> {
        val f = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            // A feature the parser implementation rejects is skipped rather than failing the
            // parse.
            for ((feature, on) in HARDENING) runCatching { setFeature(feature, on) }
        }
        val b = f.newDocumentBuilder()
        // Any external entity the parser asks for resolves to empty input instead of being
        // fetched.
        b.setEntityResolver { _, _ -> InputSource(StringReader("")) }
        val doc = b.parse(InputSource(StringReader(xml)))
        val out = mutableListOf<DavResponse>()
        // Matches response elements at any depth, in document order.
        val nodes = doc.getElementsByTagNameNS(DAV, "response")
        for (i in 0 until nodes.length) {
            val resp = nodes.item(i) as Element
            // Responses without an href are dropped entirely.
            val href = text(resp, "href") ?: continue
            var etag: String? = null
            var mtime: Long? = null
            var size: Long? = null
            var isDir = false
            var treeSize: Long? = null
            var external = false
            // With several successful propstats, later values overwrite earlier ones, but external
            // never reverts to false.
            for (ps in children(resp, "propstat")) {
                // Only propstats with a 200 status carry usable values.
                val status = text(ps, "status") ?: ""
                // "HTTP/1.1 200 OK" passes; "HTTP/1.1 404 Not Found" is skipped.
                if (!status.contains(" 200")) continue
                val prop = children(ps, "prop").firstOrNull() ?: continue
                prop.text("getetag")?.let { etag = it }
                // An unparseable date keeps whatever mtime an earlier propstat set.
                prop.text("getlastmodified")?.let { mtime = httpDate(it) ?: mtime }
                prop.text("getcontentlength")?.trim()?.toLongOrNull()?.let { size = it }
                // Negative values such as "-3" are ignored, leaving treeSize null or unchanged.
                children(prop, "size", OC).firstOrNull()?.textContent?.trim()
                    ?.toLongOrNull()?.takeIf { it >= 0 }?.let { treeSize = it }
                val mt = (children(prop, "mount-type", NC) + children(prop, "mount-type", OC))
                    .firstOrNull()?.textContent?.trim()
                val perms = children(prop, "permissions", OC).firstOrNull()?.textContent?.trim() ?: ""
                if (mt == "external" || perms.contains('M')) external = true
                // Without a resourcetype element, isDir keeps its previous value.
                children(prop, "resourcetype").firstOrNull()?.let {
                    isDir = children(it, "collection").isNotEmpty()
                }
            }
            out += DavResponse(
                href = href.trim(), isDir = isDir, etag = etag?.trim(),
                mtime = mtime, size = size, treeSize = treeSize, external = external,
            )
        }
        return out
    }

    /**
     * Expects RFC 1123 format; any parse failure yields null.
     */
    private fun httpDate(s: String): Long? =
        runCatching {
            ZonedDateTime.parse(s.trim(), DateTimeFormatter.RFC_1123_DATE_TIME)
                .toInstant().toEpochMilli()
        }.getOrNull()

    /** Direct element children in a given namespace with a given local name. */
    private fun children(el: Element, name: String, ns: String = DAV): List<Element> {
        val out = mutableListOf<Element>()
        val nl = el.childNodes
        for (i in 0 until nl.length) {
            val n = nl.item(i)
            // The namespace must match exactly, so an unprefixed element without a namespace never
            // matches.
            if (n.nodeType == Node.ELEMENT_NODE && n.namespaceURI == ns &&
                (n as Element).localName == name
            ) out += n
        }
        return out
    }

    private fun text(el: Element, name: String): String? =
        children(el, name).firstOrNull()?.textContent

    @JvmName("textOf")
    private fun Element.text(name: String): String? = text(this, name)
}
