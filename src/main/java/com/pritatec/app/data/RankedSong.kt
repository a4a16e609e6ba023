/*
 * Pairs a song with a score and a playable label that defaults to "unknown".
 */
package com.pritatec.app.data

data class RankedSong(val song: Song, val score: Double = 0.0, val playable: String = "unknown")
