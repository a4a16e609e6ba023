/*
 * Each MiliUiAction is turned into a new MiliUiState through copy, so any field an action does not
 * name keeps its previous value.
 */
package com.pritatec.app

/** Pure state-transition reducer. */
object MiliReducer {
    fun reduce(state: MiliUiState, action: MiliUiAction): MiliUiState = when (action) {
        // Starting a boot clears any earlier boot error, while BootFailed leaves the last core and
        // api versions in place.
        MiliUiAction.BootStarted -> state.copy(booting = true, bootError = "")
        is MiliUiAction.BootReady -> state.copy(
            booting = false, bootError = "", coreVersion = action.core, apiVersion = action.api,
        )
        is MiliUiAction.BootFailed -> state.copy(booting = false, bootError = action.message)
        is MiliUiAction.TabSelected -> state.copy(tab = action.value)
        is MiliUiAction.SearchStarted -> state.copy(
            searchLoading = true, hasSearched = true,
            searchNotice = "", query = action.keyword, searchError = "",
        )
        is MiliUiAction.SearchFailed -> state.copy(
            searchLoading = false, searchError = action.message,
        )
        is MiliUiAction.PlayerStarted -> state.copy(
            currentSong = action.song, playing = true, playerError = "",
        )
        is MiliUiAction.DownloadStarted -> state.copy(downloadingKey = action.key, downloadProgress = 0)
        is MiliUiAction.DownloadProgress -> state.copy(downloadProgress = action.value)
        is MiliUiAction.DownloadFailed -> state.copy(downloadingKey = "", downloadProgress = 0)
        // A failed download and a finished download produce the same state; the failure message is
        // not stored here.
        MiliUiAction.DownloadFinished -> state.copy(downloadingKey = "", downloadProgress = 0)
        is MiliUiAction.VersionLoaded -> state.copy(
            remoteVersion = action.version, versionNote = action.note, versionError = action.error,
            versionLoading = false, versionChecked = true,
        )
        is MiliUiAction.LyricLoaded -> state.copy(lyric = action.lyric, lyricLoading = false, lyricError = "")
        is MiliUiAction.LyricFailed -> state.copy(lyricLoading = false, lyricError = action.message)
    }
}
