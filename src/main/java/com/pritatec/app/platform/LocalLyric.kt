/*
 * Rebuilds a lyric for a local track from its manifest record on the IO dispatcher, turning each
 * entry of the record's lines array into a timed lyric line.
 */
package com.pritatec.app.platform

import com.pritatec.app.data.LocalTrack
import com.pritatec.app.data.Lyric
import com.pritatec.app.data.LyricLine
import com.pritatec.app.data.arr
import com.pritatec.app.data.bool
import com.pritatec.app.data.long
import com.pritatec.app.data.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

internal suspend fun readLocalLyric(track: LocalTrack): Lyric? = withContext(Dispatchers.IO) {
    val record = AndroidPlatform.manifestRecord(track, AndroidPlatform.readManifest()) ?: return@withContext null
    val lines = record.arr("lines").mapNotNull { element ->
        val line = element as? JsonObject ?: return@mapNotNull null
        val text = line.str("text")
        // Blank lines are dropped, and a missing start_ms is read as 0.
        if (text.isBlank()) return@mapNotNull null
        LyricLine(line.long("start_ms"), text, line.str("translation"))
    }
    // A record with no usable lines yields null, so callers get no lyric rather than an empty one.
    if (lines.isEmpty()) return@withContext null
    Lyric(
        lines = lines,
        origin = record.str("lyric_origin").ifBlank { "下载时保存" },
        hasWordTiming = record.bool("word_timing"),
    )
}
