/*
 * Reconstructs the song a local track was downloaded from, using its manifest record on the IO
 * dispatcher.
 */
package com.pritatec.app.platform

import com.pritatec.app.data.LocalTrack
import com.pritatec.app.data.Song
import com.pritatec.app.data.int
import com.pritatec.app.data.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun readOriginalSong(track: LocalTrack): Song? = withContext(Dispatchers.IO) {
    val record = AndroidPlatform.manifestRecord(track, AndroidPlatform.readManifest()) ?: return@withContext null
    val id = record.str("id")
    val source = record.str("source")
    // Both id and source must be non-blank, while title, artist and album are copied as stored
    // even when blank.
    if (id.isBlank() || source.isBlank()) return@withContext null
    Song(
        id = id,
        name = record.str("title"),
        artist = record.str("artist"),
        album = record.str("album"),
        duration = record.int("duration"),
        source = source,
    )
}
