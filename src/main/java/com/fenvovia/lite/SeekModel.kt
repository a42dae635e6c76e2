package com.fenvovia.lite

/** Seek step ladders and target clamping. */
object SeekModel {
    /** Clamp target position into [0, duration] (leaving 1s tail). */
    fun target(
        from: Int,
        delta: Int,
        duration: Int,
    ): Int = (from + delta).coerceIn(0, maxOf(0, duration - 1_000))

    /** Rewind step by repeat count: 10s → 30s max. */
    fun back(repeat: Int): Int = if (repeat >= 10) 30_000 else 10_000

    /** Forward step by repeat count: 30s → 1min max. */
    fun forward(repeat: Int): Int = if (repeat >= 10) 60_000 else 30_000

    /** Seek step (ms a single press jumps) by repeat count: 10s → 30s → 1min. */
    fun step(repeat: Int): Int =
        when {
            repeat >= 15 -> 60_000
            repeat >= 5 -> 30_000
            else -> 10_000
        }
}
