/*
 * Reports whether any manifest record matches the song's source and id, reading the manifest on
 * the IO dispatcher.
 */
package com.pritatec.app.platform

import com.pritatec.app.data.Song
import com.pritatec.app.data.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun isDownloaded(song: Song): Boolean = withContext(Dispatchers.IO) {
    AndroidPlatform.readManifest().values.any {
        it.str("source") == song.source && it.str("id") == song.id
    }
}
