/*
 * Tracks one song's download as an Int status code with progress and message; the is-flags compare
 * against the companion constants.
 */
package com.pritatec.app.data

data class DownloadTask(
    val song: Song,
    val status: Int = STATUS_RUNNING,
    val progress: Int = 0,
    val message: String = "",
) {
    val isRunning get() = status == STATUS_RUNNING
    val isDone get() = status == STATUS_DONE
    val isFailed get() = status == STATUS_FAILED

    companion object {
        const val STATUS_RUNNING = 0
        const val STATUS_DONE = 1
        const val STATUS_FAILED = 2
    }
}
