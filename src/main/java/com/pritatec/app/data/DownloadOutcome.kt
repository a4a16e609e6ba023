/*
 * Pairs a download's success flag with a message and an optional local track.
 */
package com.pritatec.app.data

data class DownloadOutcome(val ok: Boolean, val message: String = "", val track: LocalTrack? = null)
