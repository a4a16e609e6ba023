/*
 * Pairs a song with its playback URI; rawSong defaults to that song.
 */
package com.pritatec.app.data

data class PlayableItem(
    val song: Song,
    val uri: String,
    val local: Boolean = false,
    val rawSong: Song = song
)
