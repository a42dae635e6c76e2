package com.fenvovia.lite

data class Line(
    val token: String,
    val server: String,
    val user: String,
    val pass: String,
    val status: String,
    val expiresAt: String?,
    val play: String = server
)
