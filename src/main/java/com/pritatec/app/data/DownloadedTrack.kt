/*
 * Pairs a song with its matching local track.
 */
package com.pritatec.app.data

data class DownloadedTrack(val song: Song, val track: LocalTrack)
