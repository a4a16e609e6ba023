/*
 * Holds one source's run result; the status string alone decides the ok and degraded flags.
 */
package com.pritatec.app.data

/** Per-source execution metadata. */
data class SourceStat(
    val source: String = "",
    val sourceName: String = "",
    val status: String = "",
    val count: Int = 0,
    val elapsedMs: Int = 0,
    val errorCode: String = "",
    val error: String = "",
) {
    val isOk get() = status == "ok"
    /**
     * Any status other than "ok" and "empty", including blank, counts as degraded.
     */
    val isDegraded get() = !isOk && status != "empty"
}
