/*
 * Shows the app's tray icon on the desktop session bus through the StatusNotifierItem protocol,
 * with an inner DbusMenu object serving its context menu. start connects, checks that a watcher
 * owns its bus name, exports both objects and registers with the watcher; after that the host
 * reads the icon, tooltip and menu through the Properties and DbusMenu methods. The volatile
 * fields are written by the caller's update, tip and start and read on bus calls. The signalling
 * methods do nothing until start has succeeded, and the companion turns images into the ARGB byte
 * frames the protocol carries.
 */
package org.zalvotix.libresync.pc

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.exceptions.DBusExecutionException
import org.freedesktop.dbus.interfaces.DBus
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * onActivate runs for both primary and secondary activation, on whatever thread the bus delivers
 * the call.
 */
class SniTray(private val onActivate: () -> Unit) : StatusNotifierItem, Properties, AutoCloseable {

    /**
     * Stays null until start fully succeeds and again after close; update, tip and again return
     * early while it is null.
     */
    private var conn: DBusConnection? = null

    @Volatile private var pixmaps: List<Pixmap> = emptyList()
    @Volatile private var tooltip = "LibreSync"
    @Volatile private var entries: List<TrayEntry> = emptyList()
    /**
     * Raised by each update and reported by GetLayout and LayoutUpdated, so the host can tell that
     * its cached menu layout is stale.
     */
    @Volatile private var revision = 1L
    private val menu = MenuObject()

    override fun isRemote() = false
    override fun getObjectPath() = ITEM

    fun start(icon: List<Pixmap>? = null, tip: String = "LibreSync", items: List<TrayEntry> = emptyList()): Boolean {
        // A null icon keeps the frames already set.
        icon?.let { pixmaps = it }
        tooltip = tip
        entries = items
        val c = try {
            // A private, non-shared connection, so disconnect in close tears down only this tray's
            // link.
            DBusConnectionBuilder.forSessionBus().withShared(false).build()
        } catch (e: Throwable) { debug(e); return false }
        return try {
            val watcher = runCatching {
                c.getRemoteObject("org.kde.StatusNotifierWatcher", "/StatusNotifierWatcher", StatusNotifierWatcher::class.java)
            }.getOrNull()
            val bus = runCatching {
                c.getRemoteObject("org.freedesktop.DBus", "/org/freedesktop/DBus", DBus::class.java)
            }.getOrNull()
            // Either lookup may fail, and a proxy exists even when nobody serves it, so
            // NameHasOwner confirms a watcher is actually running; otherwise start returns false
            // without exporting anything.
            if (watcher == null || bus == null || !bus.NameHasOwner("org.kde.StatusNotifierWatcher")) {
                c.disconnect(); false
            } else {
                // Unique per process, e.g. pid 4321 gives org.kde.StatusNotifierItem-4321-1.
                val name = "org.kde.StatusNotifierItem-${ProcessHandle.current().pid()}-1"
                c.requestBusName(name)
                // Both objects are exported before registering, so they already answer when the
                // host first queries them.
                c.exportObject(ITEM, this@SniTray)
                c.exportObject(MENU, menu)
                watcher.RegisterStatusNotifierItem(name)
                // Set only after every step succeeded; any exception below disconnects and reports
                // false.
                conn = c
                true
            }
        } catch (e: Throwable) {
            debug(e)
            runCatching { c.disconnect() }
            false
        }
    }

    private fun debug(e: Throwable) {
        // Failures are silent unless LIBRESYNC_DEBUG is set to any value.
        if (System.getenv("LIBRESYNC_DEBUG") != null) {
            System.err.println("LibreSync tray: StatusNotifierItem not started: $e")
            e.printStackTrace()
        }
    }

    /** Разом оновити значок, підказку і меню. */
    fun update(icon: List<Pixmap>?, tip: String, menu: List<TrayEntry>) {
        val c = conn ?: return
        // Fields change before the signals go out, so a host re-reading properties sees the new
        // values.
        icon?.let { pixmaps = it }
        tooltip = tip
        entries = menu
        revision++
        runCatching {
            // NewIcon is sent only when a new icon was given.
            if (icon != null) c.sendMessage(StatusNotifierItem.NewIcon(ITEM))
            c.sendMessage(StatusNotifierItem.NewToolTip(ITEM))
            c.sendMessage(DbusMenu.LayoutUpdated(MENU, UInt32(revision), 0))
        }
    }

    /** Тільки підказка, якщо змінилась. */
    fun tip(text: String) {
        val c = conn ?: return
        // Identical text sends no signal.
        if (tooltip == text) return
        tooltip = text
        runCatching { c.sendMessage(StatusNotifierItem.NewToolTip(ITEM)) }
    }

    /** Повторно сповістити хост (коли вже запущений). */
    fun again() {
        // Resends the change signals without touching any state, prompting the host to re-read.
        val c = conn ?: return
        runCatching {
            c.sendMessage(StatusNotifierItem.NewIcon(ITEM))
            c.sendMessage(StatusNotifierItem.NewToolTip(ITEM))
        }
    }

    /**
     * Safe to call repeatedly; disconnect errors are ignored.
     */
    override fun close() { runCatching { conn?.disconnect() }; conn = null }

    // ---- StatusNotifierItem ----
    override fun Activate(x: Int, y: Int) { onActivate() }
    override fun SecondaryActivate(x: Int, y: Int) { onActivate() }
    /**
     * No menu is popped up here; the host finds the menu through the Menu property.
     */
    override fun ContextMenu(x: Int, y: Int) {}
    override fun Scroll(delta: Int, orientation: String) {}

    /**
     * Rebuilt on each call, so it always reflects the current volatile fields.
     */
    private fun props(): Map<String, Variant<*>> = mapOf(
        "Category" to Variant("ApplicationStatus"),
        "Id" to Variant("LibreSync"),
        "Title" to Variant("LibreSync"),
        "Status" to Variant("Active"),
        "WindowId" to Variant(UInt32(0)),
        "IconName" to Variant(""),
        "IconPixmap" to Variant(pixmaps, "a(iiay)"),
        "OverlayIconName" to Variant(""),
        "OverlayIconPixmap" to Variant(emptyList<Pixmap>(), "a(iiay)"),
        "AttentionIconName" to Variant(""),
        "AttentionIconPixmap" to Variant(emptyList<Pixmap>(), "a(iiay)"),
        "AttentionMovieName" to Variant(""),
        "ToolTip" to Variant(TipStruct("", emptyList(), tooltip, ""), "(sa(iiay)ss)"),
        "ItemIsMenu" to Variant(false),
        "Menu" to Variant(DBusPath(MENU), "o")
    )

    @Suppress("UNCHECKED_CAST")
    override fun <A : Any?> Get(iface: String, name: String): A =
        props()[name] as? A ?: throw DBusExecutionException("No such property $name")

    /**
     * Writes from the bus are ignored.
     */
    override fun <A : Any?> Set(iface: String, name: String, value: A) {}
    override fun GetAll(iface: String) = props()

    // ---- DbusMenu ----
    inner class MenuObject : DbusMenu, Properties {

        override fun isRemote() = false
        override fun getObjectPath() = MENU

        private fun itemProps(i: Int): Map<String, Variant<*>> {
            // Menu ids are 1-based: id i maps to entries[i-1], id 0 is the root and any id out of
            // range gets no properties.
            val entry = entries.getOrNull(i - 1) ?: return emptyMap()
            return when (entry) {
                is TrayEntry.Separator -> mapOf("type" to Variant("separator"))
                is TrayEntry.Item -> buildMap {
                    put("label", Variant(entry.text))
                    put("enabled", Variant(entry.enabled))
                    put("visible", Variant(true))
                }
            }
        }

        override fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>): LayoutReply<UInt32, MenuLayout> {
            // The menu is one flat level under the root; depth 0 means no children, any other
            // depth yields the same list, e.g. three entries give ids 1, 2 and 3, each childless.
            val kids = if (parentId == 0 && recursionDepth != 0)
                entries.indices.map { Variant(MenuLayout(it + 1, itemProps(it + 1), emptyList<Variant<*>>()), "(ia{sv}av)") }
            else emptyList()
            val root = MenuLayout(parentId,
                if (parentId == 0) mapOf("children-display" to Variant("submenu")) else itemProps(parentId), kids)
            return LayoutReply(UInt32(revision), root)
        }

        override fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>): List<GroupProps> =
            ids.map { GroupProps(it, itemProps(it)) }

        // An unknown id or property yields an empty string instead of an error.
        override fun GetProperty(id: Int, name: String): Variant<*> = itemProps(id)[name] ?: Variant("")

        override fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32) {
            if (eventId != "clicked") return
            // Separators and out-of-range ids are ignored.
            val it = entries.getOrNull(id - 1) as? TrayEntry.Item ?: return
            // The click handler runs on its own daemon thread so it does not block the bus
            // dispatch or keep the JVM alive; its exceptions are discarded.
            if (it.enabled) Thread { runCatching { it.onClick() } }.apply { isDaemon = true }.start()
        }

        // False tells the host the menu needs no refresh before showing.
        override fun AboutToShow(id: Int) = false

        private val menuProps: Map<String, Variant<*>> = mapOf(
            "Version" to Variant(UInt32(3)), "TextDirection" to Variant("ltr"),
            "Status" to Variant("normal"), "IconThemePath" to Variant(emptyList<String>(), "as")
        )

        @Suppress("UNCHECKED_CAST")
        override fun <A : Any?> Get(iface: String, name: String): A =
            menuProps[name] as? A ?: throw DBusExecutionException("No such property $name")

        override fun <A : Any?> Set(iface: String, name: String, value: A) {}
        override fun GetAll(iface: String) = menuProps
    }

    companion object {
        /**
         * Object paths shared by the export calls, the signals and the Menu property.
         */
        const val ITEM = "/StatusNotifierItem"
        const val MENU = "/MenuBar"

        /** Розмір (пікселів) для кожного кадру SNI-pixmap на панелі. */
        val SIZES = listOf(16, 22, 24, 32, 48, 64)

        /** Зібрати pixmap-и для SNI: для кожного розміру береться іконка з [themed],
         *  якщо вона рівно цього розміру, інакше [big]; поверх малюється значок
         *  стану [mark], якщо він є. */
        fun pixmapsOf(big: BufferedImage, mark: TrayMark? = null, themed: File = File("/usr/share/icons/hicolor")): List<Pixmap> =
            SIZES.map { size ->
                val own = runCatching { ImageIO.read(File(themed, "${size}x${size}/apps/libresync.png")) }.getOrNull()
                // A themed file is used only at its exact size; anything else falls back to
                // scaling big.
                val img = if (own != null && own.width == size && own.height == size) own else big
                // Scaled first so the mark is drawn on a frame already at its final size.
                val base = scaled(img, size)
                toPixmap(if (mark == null) base else markedIcon(base, mark), size)
            }

        /** Просто підігнана у [size] графіка (без фарби), щоб mark-чіп нарисувати
         *  на чистому, уже масштабованому кадрі. */
        private fun scaled(img: BufferedImage, size: Int): BufferedImage {
            val s = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
            val g = s.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            g.drawImage(img, 0, 0, size, size, null)
            g.dispose()
            return s
        }

        /** Розтягнути [img] до [size]×[size] і віддати як байти ARGB по пікселях. */
        fun toPixmap(img: BufferedImage, size: Int): Pixmap {
            val s = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
            val g = s.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            g.drawImage(img, 0, 0, size, size, null)
            g.dispose()
            // Four bytes per pixel, e.g. a 16-pixel frame holds 1024 bytes.
            val out = ByteArray(size * size * 4)
            for (y in 0 until size) for (x in 0 until size) {
                val p = s.getRGB(x, y)
                // Row-major offset, e.g. x 2, y 1 at size 16 gives (16 + 2) × 4 = 72.
                val o = (y * size + x) * 4
                // getRGB packs ARGB into an int; shifting out alpha, red, green and blue in that
                // order writes each pixel big-endian, and toByte keeps the low eight bits.
                out[o] = (p ushr 24).toByte(); out[o + 1] = (p ushr 16).toByte()
                out[o + 2] = (p ushr 8).toByte(); out[o + 3] = p.toByte()
            }
            return Pixmap(size, size, out)
        }
    }
}
