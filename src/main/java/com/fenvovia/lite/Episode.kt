package com.fenvovia.lite

/** One episode of a series. */
data class Episode(
    val id: Int,            // episode id
    val num: Int,           // episode number within season
    val season: Int,        // season number
    val title: String,
    val ext: String,        // container extension
    val durationS: Int,     // duration in seconds
    val plot: String,
)
