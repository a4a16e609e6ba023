package com.pritatec.app.data

/** A snapshot of the ranking catalog, grouped by source. */
data class TopListCatalog(
    val sources: List<TopListSource> = emptyList(),
    val degraded: List<String> = emptyList(),
    val partial: Boolean = false,
) {
    /**
     * Drops sources with no entries, including ones that only reported errors.
     */
    val available get() = sources.filter { it.toplists.isNotEmpty() }
}
