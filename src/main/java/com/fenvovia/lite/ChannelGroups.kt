/*
 * Removes duplicate channels by grouping them on the base name from QualityModel and keeping the
 * highest-ranked entry in each group. It makes a single pass into an insertion-ordered map, so
 * each group keeps the position where it first appeared.
 */
package com.fenvovia.lite

/**
 * Merge same-channel-at-different-quality entries into one entry. Entries
 * whose names share the same base name are collapsed to their best-quality
 * representative.
 */
object ChannelGroups {
    /**
     * Collapse variants of the same channel into one entry, keeping the
     * playlist number of the first-seen variant. The representative is the
     * best-quality one.
     *
     * First-seen order is preserved; channels that don't group are
     * untouched.
     */
    fun group(items: List<Item>): List<Item> {
        // base → best-quality representative
        val repr = LinkedHashMap<String, Item>(items.size * 2)
        for (it in items) {
            // An empty base name falls back to the unique key "#id", so nameless channels never
            // merge with each other.
            val key = QualityModel.base(it.name).ifEmpty { "#${it.id}" }
            val cur = repr[key]
            // Because the comparison is strictly greater, a tie keeps the earlier entry; for
            // example "A HD" #5 followed by a higher-ranked "A FHD" #9 stores the FHD item
            // renumbered as 5.
            if (cur == null) repr[key] = it
            else if (QualityModel.rank(it.name) > QualityModel.rank(cur.name)) {
                // better quality wins, but keep the playlist number we
                // already saw for this channel
                repr[key] = it.copy(num = cur.num)
            }
        }
        // Each channel once, best quality, in first-seen order.
        return ArrayList(repr.values)
    }
}
