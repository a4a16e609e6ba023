/*
 * Holds a saved playback queue with its index, position and mode flags, and rebuilds playable
 * items from it. safeIndex clamps the index, current reads that item, and safePositionMs checks
 * that item's duration.
 */
package com.pritatec.app.data

data class SavedPlayback(
    val items: List<SavedPlayableItem> = emptyList(),
    val index: Int = -1,
    val positionMs: Long = 0,
    val playing: Boolean = false,
    val shuffle: Boolean = false,
    val repeatMode: Int = 0
) {
    val isEmpty: Boolean get() = items.isEmpty()

    fun safeIndex(): Int {
        if (items.isEmpty()) return -1
        // Clamps rather than rejects: with 3 items, index -1 gives 0 and 10 gives 2.
        return index.coerceIn(0, items.lastIndex)
    }

    fun safePositionMs(): Long {
        val safePosition = positionMs.coerceAtLeast(0L)
        val durationMs = current?.song?.duration?.toLong()?.times(1000L) ?: 0L
        // Duration is in seconds: for a 200 s song, a saved 199000 ms falls in the last 2000 ms
        // and restarts at 0.
        return if (durationMs > 2_000L && safePosition > durationMs - 2_000L) 0L else safePosition
    }

    fun toPlayableItems(
        streamUrl: (Song) -> String,
        coverUrl: (String, String) -> String
    ): List<PlayableItem> {
        return items.map { item ->
            val song = item.song
            val local = item.local || song.source == "local"
            val finalUrl = if (local) {
                item.uri
            } else {
                // A throwing streamUrl falls back to the saved uri; rawSong keeps the uncovered
                // original.
                runCatching { streamUrl(song) }.getOrDefault(item.uri)
            }
            val finalCover = if (local) {
                song.cover
            } else {
                coverUrl(song.cover, song.source)
            }
            PlayableItem(
                song = song.copy(cover = finalCover),
                uri = finalUrl,
                local = local,
                rawSong = song
            )
        }
    }

    val current: SavedPlayableItem? get() = items.getOrNull(safeIndex())
}
