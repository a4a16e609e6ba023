/*
 * Bundles ranked search hits with their total, per-source stats and a partial flag.
 */
package com.pritatec.app.data

data class SearchResult(
    val items: List<RankedSong> = emptyList(),
    val total: Int = 0,
    val sourceStats: List<SourceStat> = emptyList(),
    val partial: Boolean = false
)
