package com.pritatec.app.platform

import com.pritatec.app.data.PlayableItem
import com.pritatec.app.data.PlaybackSnapshot

/** Audio engine surface. */
interface AudioEngine {
    /** Receives a snapshot whenever the playback state changes. */
    var listener: ((PlaybackSnapshot) -> Unit)?

    fun setQueue(
        items: List<PlayableItem>,
        startIndex: Int,
        autoPlay: Boolean,
        startPositionMs: Long = 0L,
    )
    /** Jump to track [index] of the current queue and play it; out-of-range indices are ignored. */
    fun playIndex(index: Int)
    /**
     * In the Android engine this is a cached copy that can lag the player briefly.
     */
    fun queueItems(): List<PlayableItem>
    /**
     * Out-of-range indices are ignored by the Android engine.
     */
    fun removeAt(index: Int)
    /** Seek to [positionMs] in the current track. */
    fun seekTo(positionMs: Long)
    fun play()
    fun pause()
    fun toggle()
    fun next()
    fun previous()
    fun setShuffle(enabled: Boolean)
    /**
     * The Android engine maps 1 to repeat-all, 2 to repeat-one and any other value to off.
     */
    fun setRepeatMode(mode: Int)

    val positionMs: Long
    val durationMs: Long
    val isPlaying: Boolean
    val currentIndex: Int
}
