/*
 * One restored queue entry: the song, its uri, and whether it is local.
 */
package com.pritatec.app.data

data class SavedPlayableItem(
    val song: Song,
    val uri: String,
    val local: Boolean,
)
