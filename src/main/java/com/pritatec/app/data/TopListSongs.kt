package com.pritatec.app.data

/** The tracks of one ranking. */
data class TopListSongs(
    val songs: List<Song> = emptyList(),
    val count: Int = 0,
    val total: Int = 0,
    val source: String = "",
    val topListId: String = "",
)
