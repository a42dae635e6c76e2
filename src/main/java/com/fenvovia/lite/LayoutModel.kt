/*
 * Applies a RawLayout to categories and items. Each layout category becomes a virtual id BASE plus
 * its index, absorbing its original id and its sub ids. Groups collapse several items into one
 * renamed head item. The returned category list holds only categories that still contain an item.
 */
package com.fenvovia.lite

object LayoutModel {
    // Virtual categories live in a band far above real sub-category ids.
    private const val BASE = 1_500_000_000

    fun apply(cats: List<Cat>, items: List<Item>, l: RawLayout): AppliedLayout {
        val origToVirtual = mutableMapOf<Int, Int>()
        val subToVirtual = mutableMapOf<Int, Int>() // first virtual for a given sub
        l.cats.forEachIndexed { i, (orig, _, subs) ->
            val v = BASE + i
            origToVirtual[orig] = v
            // A sub listed under several layout categories keeps the first one.
            subs.forEach { s -> subToVirtual.putIfAbsent(s, v) }
        }
        // Looks up the original id first, then the sub, else keeps the id.
        fun mapCat(c: Int): Int = origToVirtual[c] ?: subToVirtual[c] ?: c

        val byId = items.associateBy { it.id }
        val merged = HashSet<Int>()
        val mergedAll = HashMap<Int, List<Pair<Item, String>>>()
        val rendered = HashMap<Int, Item>()
        for ((name, cat, parts) in l.groups) {
            val p = parts.mapNotNull { (id, t) -> byId[id]?.let { it.copy(cat = mapCat(it.cat)) to t } }
            // Parts whose ids match no item are dropped, and a group with none left is skipped.
            if (p.isEmpty()) continue
            // A group cat of 0 keeps the head's own remapped category.
            val head = p[0].first.copy(name = name, cat = if (cat != 0) mapCat(cat) else p[0].first.cat)
            rendered[head.id] = head
            p.drop(1).forEach { merged.add(it.first.id) }
            // Every member, head included, maps to the full part list with its strings.
            p.forEach { mergedAll[it.first.id] = p }
        }

        val out = ArrayList<Item>(items.size)
        for (it in items) {
            if (it.id in merged) continue
            out.add(rendered[it.id] ?: it.copy(cat = mapCat(it.cat)))
        }

        val counts = out.groupingBy { it.cat }.eachCount()
        val virt = ArrayList<Cat>()
        l.cats.forEachIndexed { i, (_, n, _) ->
            val v = BASE + i
            counts[v]?.let { virt.add(Cat(v, n, it, "")) }
        }
        val plain = cats.filter { it.id !in subToVirtual }
            .mapNotNull { c -> counts[c.id]?.let { c.copy(count = it) } }
        return AppliedLayout(virt + plain, out, mergedAll)
    }
}
