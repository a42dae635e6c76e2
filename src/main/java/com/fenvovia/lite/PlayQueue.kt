/*
 * Shared mutable play list: queued entries and the position of the current one.
 */
package com.fenvovia.lite

object PlayQueue {
    data class Entry(val url: String, val title: String, val key: String, val recentKind: String, val recentId: Int)
    var entries: List<Entry> = emptyList()
    var index = 0
}
