/*
 * Content categories; their declaration order sets the sort order in FolderDefaults.order.
 */
package org.zalvotix.libresync.core

enum class FolderKind { MUSIC, VIDEO, PHOTOS, OTHER }
