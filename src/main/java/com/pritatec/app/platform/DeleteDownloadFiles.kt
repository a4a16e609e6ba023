/*
 * Deletes a downloaded track on the IO dispatcher, trying its content URI and then its file path;
 * the download-store entry is removed only when either deletion succeeded.
 */
package com.pritatec.app.platform

import android.net.Uri
import com.pritatec.app.data.LocalTrack
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteTrackDownload(track: LocalTrack): Boolean = withContext(Dispatchers.IO) {
    val uriDeleted = runCatching {
        // A thrown exception and zero affected rows both count as not deleted.
        AndroidPlatform.appContext.contentResolver.delete(Uri.parse(track.uri), null, null) > 0
    }.getOrDefault(false)
    // Fall back to the file path only when the content URI could not be removed
    val fileDeleted = if (!uriDeleted && track.path.isNotBlank()) {
        runCatching { File(track.path).delete() }.getOrDefault(false)
    } else false
    val deleted = uriDeleted || fileDeleted
    if (deleted) {
        AndroidPlatform.downloadStore.remove(AndroidPlatform.fileKey(track))
    }
    deleted
}
