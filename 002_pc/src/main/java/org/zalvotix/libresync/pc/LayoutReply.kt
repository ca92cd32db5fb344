/*
 * Pairs a revision with a layout as a positional D-Bus tuple.
 */
package org.zalvotix.libresync.pc

import org.freedesktop.dbus.Tuple
import org.freedesktop.dbus.annotations.Position

class LayoutReply<A, B>(@Position(0) val revision: A, @Position(1) val layout: B) :
    Tuple()
