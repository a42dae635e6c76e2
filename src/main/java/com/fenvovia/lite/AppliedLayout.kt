package com.fenvovia.lite

/** Categories and items ready to render.
 *  [sources] maps category id → items paired with a source string. */
class AppliedLayout(val cats: List<Cat>, val items: List<Item>,
                    val sources: Map<Int, List<Pair<Item, String>>>)
