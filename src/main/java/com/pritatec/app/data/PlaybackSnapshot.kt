/*
 * Holds a point-in-time view of player state, defaulting to index -1 and zero times.
 */
package com.pritatec.app.data

data class PlaybackSnapshot(
    val playing: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val index: Int = -1,
    val ended: Boolean = false,
    val buffering: Boolean = false,
)
