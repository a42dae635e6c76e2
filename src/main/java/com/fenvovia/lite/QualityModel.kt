/*
 * Groups copies of a channel by stripping quality markers from their names, then orders the copies
 * by their strongest marker. Names are upper-cased and split on whitespace and punctuation. base,
 * label and rank all work on those words, and variants combines base and rank.
 */
package com.fenvovia.lite

/**
 * Quality choice, as data: groups copies of the same channel that differ only
 * in quality tags, and ranks them.
 */
object QualityModel {
    /** Quality markers recognised in channel names. */
    private val TAGS = listOf(
        "8K", "4K", "UHD", "FHD", "HEVC", "H265", "H.265",
        "1080P", "1080", "720P", "HD", "SD", "LQ",
        "HQ", "RAW", "50FPS", "60FPS", "HDR", "LOW"
    )
    /**
     * rank takes a name's highest-scoring word from this table. For example, "BBC One FHD" scores
     * 70, a name made only of unlisted words scores 0, and a name with no words scores 40.
     */
    private val RANK = mapOf(
        "8K" to 90, "4K" to 80, "UHD" to 80, "HDR" to 75,
        "FHD" to 70, "1080P" to 70, "1080" to 70,
        "HEVC" to 65, "H265" to 65, "H.265" to 65, "50FPS" to 62, "60FPS" to 62,
        "RAW" to 61, "HD" to 60, "720P" to 55, "HQ" to 55, "SD" to 30, "LQ" to 20, "LOW" to 20
    )
    /**
     * Any run of whitespace or the listed punctuation acts as a single separator; a dot splits too,
     * except the one in the H.265 tag.
     */
    private val token = Regex("[\\s|\\-_()\\[\\]{}:/+]+|(?<!H)\\.|\\.(?!265)")

    private fun words(name: String): List<String> =
        name.uppercase().split(token).filter { it.isNotEmpty() }

    /** The channel's identity with quality tags and the superscript "HD"/"UHD"
     *  marks stripped, so all copies of one channel share a key. */
    fun base(name: String): String =
        words(name).filter { it !in TAGS && it != "\u1d34\u1d30" && it != "\u1d41\u1d34\u1d30" }
            .joinToString(" ")

    /** The quality tags found in the name, or "Standard" when there are none. */
    fun label(name: String): String {
        // distinct drops repeats, so "HD Sports HD" is labelled just "HD".
        val found = words(name).filter { it in TAGS }.distinct()
        return found.joinToString(" · ").ifEmpty { "Standard" }
    }

    /** Quality score: the best single tag's rank (unknown words score 0);
     *  a name without words scores 40. */
    fun rank(name: String): Int =
        words(name).maxOfOrNull { RANK[it] ?: 0 } ?: 40

    /** Every copy of this channel in the same category, best first. */
    fun variants(all: List<Item>, item: Item): List<Item> {
        val b = base(item.name)
        // A name made only of tags has an empty base, so it is returned alone rather than grouped
        // with other tag-only names.
        if (b.isEmpty()) return listOf(item)
        return all.filter { it.cat == item.cat && base(it.name) == b }
            .sortedByDescending { rank(it.name) }
            .ifEmpty { listOf(item) }
    }
}
