/*
 * Starts the core off the main thread, validates its reply, then creates the API client and moves
 * the page from booting to ready; any exception ends in a boot failure.
 */
package com.pritatec.app

import com.pritatec.app.data.CoreApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun MiliPage.bootstrap() {
    dispatch(MiliUiAction.BootStarted)
    try {
        val info = withContext(Dispatchers.Default) { platform.startCore() }
        // A non-positive port or blank token leaves no usable core connection.
        if (info.port <= 0 || info.token.isBlank()) {
            throw IllegalStateException("启动失败，请重试")
        }
        if (info.apiVersion != "1") {
            throw IllegalStateException("版本不匹配，请更新应用")
        }
        api = CoreApi(info)
        dispatch(MiliUiAction.BootReady(info.coreVersion, info.apiVersion))
        // These two loads run concurrently in the page scope, not blocking the scan and restore
        // below.
        scope.launch { loadTopLists() }
        scope.launch { loadHotSearch() }
        if (platform.hasAudioPermission()) {
            scanLibrary(silent = true)
        }
        restoreLastPlayback()
        // Load the lyric for the restored song if none is shown or loading yet
        val song = currentSong
        if (song != null && lyricLines.isEmpty() && !lyricLoading) {
            loadLyric(song)
        }
    } catch (error: Exception) {
        dispatch(MiliUiAction.BootFailed(error.message ?: error.toString()))
    }
}
