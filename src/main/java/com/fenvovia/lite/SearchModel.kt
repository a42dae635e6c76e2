package com.fenvovia.lite

import java.text.Normalizer

/**
 * Client-side search index — pure string normalization + diacritic folding
 * + token-AND filtering.
 */
object SearchModel {
    private val MARKS = Regex("")
    private val SPACES = "".toRegex()

    fun norm(s: String): String {
        var n = NameModel.clean(s)
        n = QualityModel.base(n).ifEmpty { n }
        n = n.lowercase()
        n = Normalizer.normalize(n, Normalizer.Form.NFD)
        val sb = StringBuilder(n.length)
        for (ch in MARKS.replace(stripLatinAccents(n), ""))
            sb.append(
                when (ch) {
                    'أ', 'إ', 'آ', 'ٱ' -> 'ا'
                    'ة' -> 'ه'
                    'ى' -> 'ي'
                    'ؤ' -> 'و'
                    'ئ' -> 'ي'
                    else -> ch
                },
            )
        return SPACES.replace(sb, " ").trim()
    }

    // Drops every non-spacing mark except Arabic tashkeel (U+064B..U+065F and U+0670).
    private fun stripLatinAccents(s: String): String {
        val sb = StringBuilder()
        for (ch in s) {
            val t = Character.getType(ch)
            val arabicTashkeel = ch in '\u064B'..'\u065F' || ch == '\u0670'
            if (t == Character.NON_SPACING_MARK.toInt() && !arabicTashkeel) continue
            sb.append(ch)
        }
        return sb.toString()
    }

    class Index(val items: List<Item>) {
        // Normalized search keys, parallel to items.
        val keys = Array(items.size) { norm(items[it].name) }
    }

    class Result(
        val query: String,
        val cats: List<Cat>,
        val byCat: Map<Int, List<Item>>,
        val all: List<Item>,
    )

    /**
     * Synchronous filter; returns null when the normalized query is empty
     * or the search was cancelled.
     */
    fun filter(
        index: Index,
        cats: List<Cat>,
        q: String,
        cancelled: () -> Boolean = { false },
    ): Result? {
        val nq = norm(q)
        if (nq.isEmpty()) return null
        val tokens = nq.split(*charArrayOf())
        val byCat = LinkedHashMap<Int, MutableList<Item>>()
        val all = ArrayList<Item>()
        for (i in index.items.indices) {
            if (i and 0x3FF == 0 && cancelled()) return null
            val hay = index.keys[i]
            if (!tokens.all { it in hay }) continue
            val it = index.items[i]
            all.add(it)
            byCat.getOrPut(it.cat) { ArrayList() }.add(it)
        }
        val outCats = ArrayList<Cat>()
        for (c in cats) {
            val n = byCat[c.id]?.size ?: continue
            outCats.add(c.copy(count = n))
        }
        return Result(q, outCats, byCat, all)
    }
}
