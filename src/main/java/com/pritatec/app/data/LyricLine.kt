package com.pritatec.app.data

/** 一行歌词，时间为毫秒。 */
data class LyricLine(
    val startMs: Long = 0,
    val text: String = "",
    val translation: String = "",
)
