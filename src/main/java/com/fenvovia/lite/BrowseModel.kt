package com.fenvovia.lite

/**
 * Pure data-model logic of channel browsing: category filtering and wrapping index steps.
 */
object BrowseModel {

    /** Channels belonging to [category], in list order. An empty [category] means
     *  every channel. */
    fun channelsIn(channels: List<Channel>, category: String): List<Channel> =
        if (category.isEmpty()) channels else channels.filter { it.categoryId == category }

    /** Next index stepping [delta] from [index], wrapping at both ends. A non-positive
     *  [count] always yields 0. */
    fun nextIndex(index: Int, count: Int, delta: Int): Int =
        if (count <= 0) 0 else ((index + delta) % count + count) % count
}
