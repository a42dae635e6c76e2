/*
 * Holds two immutable lists of triples, `cats` and `groups`, as one value.
 */
package com.fenvovia.lite

data class RawLayout(
    val cats: List<Triple<Int, String, List<Int>>>,
    val groups: List<Triple<String, Int, List<Pair<Int, String>>>>
)
