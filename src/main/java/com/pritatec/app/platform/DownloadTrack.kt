/*
 * Downloads a song's stream over HTTP on the IO dispatcher and saves it into the music library,
 * using MediaStore on Android 10 and later and the legacy writer on older versions. The file name,
 * extension and MIME type are worked out from the song and the response headers before saving.
 * Every failure comes back as an unsuccessful DownloadOutcome with a message instead of being
 * thrown.
 */
package com.pritatec.app.platform

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import com.pritatec.app.data.DownloadOutcome
import com.pritatec.app.data.Song
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun downloadTrack(streamUrl: String, song: Song, onProgress: (Int) -> Unit): DownloadOutcome = withContext(Dispatchers.IO) {
    // Below API 29 the legacy path needs WRITE_EXTERNAL_STORAGE, so the download is refused before
    // any connection is opened.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
        ContextCompat.checkSelfPermission(AndroidPlatform.appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
        return@withContext DownloadOutcome(false, "Android 9 及以下需要存储写入权限")
    }
    val conn = (URL(streamUrl).openConnection() as HttpURLConnection).apply {
        connectTimeout = 12_000; readTimeout = 30_000
        instanceFollowRedirects = true
        setRequestProperty("User-Agent", "Mili/2.0")
    }
    try {
        // Reading responseCode performs the request; a non-2xx return still passes through
        // finally, so the connection is disconnected.
        if (conn.responseCode !in 200..299) return@withContext DownloadOutcome(false, "下载失败：HTTP ${conn.responseCode}")
        val ext = song.ext.ifBlank {
            MimeTypeMap.getSingleton().getExtensionFromMimeType(conn.contentType) ?: "mp3"
        }
        // Parameters after ';' are stripped. The extension lookup and audio/mpeg are used only
        // when the response has no Content-Type.
        val mime = conn.contentType?.substringBefore(';')
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "audio/mpeg"
        val name = AndroidPlatform.sanitize(if (song.artist.isBlank()) song.name else "${song.artist} - ${song.name}") + ".$ext"
        // Progress updates are delivered on the UI thread
        val track =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) AndroidPlatform.saveViaMediaStore(song, conn, name, mime) { AndroidPlatform.postToUi { onProgress(it) } }
            else AndroidPlatform.saveLegacy(song, conn, name, mime) { AndroidPlatform.postToUi { onProgress(it) } }
        DownloadOutcome(true, "已下载到音乐库", track)
    } catch (e: Exception) {
        DownloadOutcome(false, "下载失败：${e.message}")
    } finally { conn.disconnect() }
}
