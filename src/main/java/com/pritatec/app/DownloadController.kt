/*
 * Extension functions on MiliPage download songs and manage the downloaded-records view. download
 * puts a running task at the top of downloadTasks and skips songs already in the library. It
 * fetches lyrics alongside the audio, then updates the task, localTracks and the library filter.
 * updateDownloadTask is the shared way to rewrite one task by song key. loadDownloadedTracks
 * refills downloadedTracks from the platform after the view opens, after a download while the view
 * is shown, and after a delete.
 */
package com.pritatec.app

import com.pritatec.app.data.DownloadTask
import com.pritatec.app.data.DownloadedTrack
import com.pritatec.app.data.Lyric
import com.pritatec.app.data.Song

import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun MiliPage.download(song: Song) {
    val api = api ?: return
    // The call does nothing while downloadingKey is non-blank.
    if (downloadingKey.isNotBlank()) return
    dispatch(MiliUiAction.DownloadStarted(song.key))
    // Dropping any earlier task for this key before inserting at index 0 keeps one entry per song,
    // so a retried failure is replaced at the top.
    downloadTasks.removeAll { it.song.key == song.key }
    downloadTasks.add(0, DownloadTask(song = song, status = DownloadTask.STATUS_RUNNING, progress = 0))
    scope.launch {
        try {
            // Title and artist are compared ignoring case, so "Song" by "A" matches "song" by "a";
            // a match removes the task instead of marking it failed.
            val libraryDuplicate = localTracks.any {
                it.displayTitle.equals(song.name, ignoreCase = true) &&
                    it.displayArtist.equals(song.artist, ignoreCase = true)
            }
            val duplicate = libraryDuplicate || platform.isDownloaded(song)
            if (duplicate) {
                downloadTasks.removeAll { it.song.key == song.key }
                platform.toast("这首歌已经在音乐库中")
                return@launch
            }
            // The lyric request runs beside the audio download; an empty or failing first result
            // is retried once after 400 ms, and a second failure gives null.
            val lyricJob = if (saveDownloadLyric) {
                async {
                    val firstAttempt = runCatching { api.lyricFor(song) }.getOrNull()
                    if (firstAttempt != null && firstAttempt.lines.isNotEmpty()) firstAttempt
                    else {
                        delay(400)
                        runCatching { api.lyricFor(song) }.getOrNull()
                    }
                }
            } else null
            val streamUrl = api.streamUrl(song)
            val result = platform.download(song, streamUrl) { progress ->
                dispatch(MiliUiAction.DownloadProgress(progress))
                updateDownloadTask(song.key) { it.copy(progress = progress) }
            }
            // On failure the lyric job is cancelled rather than awaited, so no lyric is waited for
            // or saved.
            if (!result.ok) lyricJob?.cancel()
            val lyric = if (result.ok) lyricJob?.await() else null
            val track = result.track
            if (!result.ok || track == null) {
                updateDownloadTask(song.key) { it.copy(status = DownloadTask.STATUS_FAILED, message = result.message) }
                platform.toast(result.message)
                return@launch
            }
            // A failure while recording the download is ignored; a missing lyric is stored as an
            // empty Lyric.
            runCatching { platform.rememberDownload(track, song, lyric ?: Lyric()) }
            updateDownloadTask(song.key) { it.copy(status = DownloadTask.STATUS_DONE, progress = 100, message = "已完成") }
            platform.toast(
                if (lyric?.lines?.isNotEmpty() == true) "已下载，歌词已关联" else result.message,
            )
            // Any entry with the same id or the same non-blank path is removed first, so the track
            // appears once, at the top.
            localTracks.removeAll { it.id == track.id || (it.path.isNotBlank() && it.path == track.path) }
            localTracks.add(0, track)
            applyLibraryFilter()
            downloadTasks.removeAll { it.song.key == song.key }
            if (showDownloads) loadDownloadedTracks()
        } catch (error: Exception) {
            updateDownloadTask(song.key) { it.copy(status = DownloadTask.STATUS_FAILED, message = error.message ?: "下载失败") }
            platform.toast("下载失败：${error.message ?: "未知错误"}")
        } finally {
            // DownloadFinished is sent on every exit, including the duplicate early return.
            dispatch(MiliUiAction.DownloadFinished)
        }
    }
}

/**
 * Only the first task with the key is changed; unknown keys are ignored, so progress after the
 * task was removed has no effect.
 */
internal fun MiliPage.updateDownloadTask(key: String, transform: (DownloadTask) -> DownloadTask) {
    val index = downloadTasks.indexOfFirst { it.song.key == key }
    if (index >= 0) downloadTasks[index] = transform(downloadTasks[index])
}

internal fun MiliPage.openDownloads() {
    showDownloads = true
    loadDownloadedTracks()
}

internal fun MiliPage.loadDownloadedTracks() {
    downloadsLoading = true
    scope.launch {
        // A failing read yields an empty list, so downloadsLoading is still reset.
        val records = runCatching { platform.downloadedRecords() }.getOrDefault(emptyList())
        downloadedTracks.clear()
        downloadedTracks.addAll(records)
        downloadsLoading = false
    }
}

internal fun MiliPage.playDownloaded(record: DownloadedTrack) {
    // The song's url is set to the downloaded track's uri before playback.
    playSongs(listOf(record.track.asSong().copy(url = record.track.uri)), 0)
    openPlayer()
}

internal fun MiliPage.deleteDownloaded(record: DownloadedTrack) {
    scope.launch {
        val ok = runCatching { platform.deleteDownload(record.track) }.getOrDefault(false)
        if (ok) {
            // The record is removed by uri from downloads and by id from the library, then the
            // list is reloaded.
            downloadedTracks.removeAll { it.track.uri == record.track.uri }
            localTracks.removeAll { it.id == record.track.id }
            applyLibraryFilter()
            loadDownloadedTracks()
            platform.toast("已删除下载")
        } else {
            platform.toast("删除失败，请稍后再试")
        }
    }
}

/**
 * Going through download applies the same guards and replaces the failed entry.
 */
internal fun MiliPage.retryDownload(task: DownloadTask) {
    download(task.song)
}
