/*
 * Holds the update details that UpdateModel parses and UpdateChecker consumes.
 */
package com.fenvovia.lite

data class UpdateInfo(val version: String, val url: String, val sha256: String?, val mandatory: Boolean)
