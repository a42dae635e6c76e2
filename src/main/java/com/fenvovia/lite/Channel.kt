/*
 * Plain value holder for a channel's name, numeric id and category.
 */
package com.fenvovia.lite

data class Channel(val name: String, val id: Int, val categoryId: String)
