/*
 * Describes one ranking or playlist entry; its display label and recommendation flag are derived
 * from stored fields.
 */
package com.pritatec.app.data

/**
 * A ranking / recommendation-playlist entry.
 */
data class TopList(
    val id: String,
    val name: String,
    val cover: String = "",
    val description: String = "",
    val updateFrequency: String = "",
    val trackCount: Int = 0,
    val playCount: Int = 0,
    val source: String = "",
    val link: String = "",
    val extra: Map<String, String> = emptyMap(),
) {
    /**
     * Zero or negative counts show the unknown-count text.
     */
    val trackCountLabel get() = if (trackCount > 0) "$trackCount 首" else "曲目数未知"
    /**
     * A missing key yields false.
     */
    val isRecommendation get() = extra["toplist_type"] == "playlist"
}
