package org.zalvotix.libresync.pc

import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position

/** (iiay) D-Bus struct: width, height and pixel data. */
class Pixmap(
    @field:Position(0) val width: Int,
    @field:Position(1) val height: Int,
    @field:Position(2) val data: ByteArray,
) : Struct()
