/*
 * Holds one source's rankings plus error fields that mark failure or lack of support.
 */
package com.pritatec.app.data

/** A per-source slice of the ranking catalog. */
data class TopListSource(
    val source: String = "",
    val sourceName: String = "",
    val toplists: List<TopList> = emptyList(),
    val error: String = "",
    val errorCode: String = "",
) {
    /**
     * Whitespace-only error fields do not count as errors.
     */
    val hasError get() = error.isNotBlank() || errorCode.isNotBlank()
    val unsupported get() = errorCode == "SOURCE_UNSUPPORTED"
}
