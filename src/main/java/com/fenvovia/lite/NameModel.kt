package com.fenvovia.lite

object NameModel {
    private val LANGS = setOf(
        "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", ""
    )
    private val PREFIX = Regex("")
    private val EP_CODE = Regex("")

    /** Strips up to two leading prefixes whose code is in LANGS. Returns the remaining title
     *  and the first matched code, or null if none. */
    fun split(name: String): Pair<String, String?> {
        var cur = name.trim()
        var lang: String? = null
        for (i in 1..2) {
            val m = PREFIX.find(cur) ?: break
            val code = (m.groupValues.getOrNull(1) ?: break).uppercase().split(*charArrayOf()).first()
            if (code !in LANGS) break
            val rest = cur.substring(m.range.last + 1).trim()
            if (rest.length < 2) break
            if (lang == null) lang = code
            cur = rest
        }
        return cur to lang
    }

    /** Channel/item title with its leading prefixes removed. */
    fun clean(name: String): String = split(name).first

    /** Episode title without the series name prefix and EP_CODE matches.
     *  Empty after cleaning → "Episode N". */
    fun episode(title: String, series: String, num: Int): String {
        var t = title.trim()
        for (s in listOf(series.trim(), clean(series))) {
            if (s.length > 1 && t.startsWith(s, ignoreCase = true)) { t = t.substring(s.length); break }
        }
        t = clean(t)
        t = EP_CODE.replace(t, " ").trim().trim(*charArrayOf())
        return if (t.isEmpty() || t.equals("Episode $num", true)) "Episode $num" else t
    }
}
