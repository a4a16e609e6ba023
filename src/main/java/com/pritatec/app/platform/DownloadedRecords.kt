/*
 * Lists downloaded tracks by scanning local media and keeping each track whose manifest record
 * converts to a song.
 */
package com.pritatec.app.platform

import com.pritatec.app.data.DownloadedTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun readDownloadedRecords(): List<DownloadedTrack> = withContext(Dispatchers.IO) {
    val manifest = AndroidPlatform.readManifest()
    // An empty manifest skips the local scan entirely.
    if (manifest.isEmpty()) return@withContext emptyList()
    AndroidPlatform.scanLocal().tracks.mapNotNull { track ->
        AndroidPlatform.manifestRecord(track, manifest)
            ?.let { AndroidPlatform.songFromRecord(it, track) }
            ?.let { DownloadedTrack(it, track) }
    }
}
