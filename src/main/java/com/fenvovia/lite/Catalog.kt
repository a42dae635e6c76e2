/*
 * Holds one parsed list and answers category and id lookups from two maps built once at
 * construction, so screens never rescan the flat item list.
 */
package com.fenvovia.lite

/**
 * One fully parsed channel/VOD list, indexed for screen rendering.
 * Either the plain portal categories and items, or, for a live list that
 * carried a layout block, the categories and items produced by applying
 * that layout, with its per-item sources in [layoutSources].
 */
class Catalog(
    val kind: String,                        // e.g. "live"
    val cats: List<Cat>,                     // categories of this list
    val items: List<Item>,                   // all items, flat
    val layoutSources: Map<Int, List<Pair<Item, String>>> = emptyMap(),
) {
    // indexes built once so per-category and per-id lookups stay cheap
    private val byCat  = items.groupBy { it.cat }
    private val byId   = items.associateBy { it.id }
    /**
     * Category id 0 returns every item, and an unknown category id gives an empty list rather than
     * null.
     */
    fun inCat(id: Int): List<Item> = if (id == 0) items else (byCat[id] ?: emptyList())
    fun item(id: Int): Item? = byId[id]
    /**
     * Ids that are not numeric or not present are dropped, so ["5","x"] gives at most one item and
     * the result can be shorter than the input.
     */
    fun ids(ids: List<String>): List<Item> = ids.mapNotNull { it.toIntOrNull()?.let(byId::get) }
    val hasLayout: Boolean get() = layoutSources.isNotEmpty()
}
