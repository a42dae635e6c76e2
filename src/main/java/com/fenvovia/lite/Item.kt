/*
 * Immutable entry record that LayoutModel copies to rename or recategorize.
 */
package com.fenvovia.lite

data class Item(
    val id: Int,
    val name: String,
    val cat: Int,
    val num: Int,
    val icon: String,
    val extra: String
)
