package com.fenvovia.lite

/** Normalized movie/series metadata. */
data class VodInfo(
    val title: String,
    val cover: String,
    val plot: String,
    val year: String,
    val genre: String,
    val rating: String,
    /** Container extension for movies ("mp4" when unknown); "" for series. */
    val ext: String,
    val seasons: List<Season>,
)
