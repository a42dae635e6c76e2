package com.fenvovia.lite

data class Season(val number: Int, val episodes: List<Episode>)
