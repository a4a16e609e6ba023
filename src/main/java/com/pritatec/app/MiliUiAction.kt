/*
 * Declares a closed set of UI action values covering tab changes, boot, version check, search,
 * playback, lyrics and downloads, each carrying only the data its event needs.
 */
package com.pritatec.app

import com.pritatec.app.data.Lyric
import com.pritatec.app.data.RemoteVersion
import com.pritatec.app.data.Song

/**
 * Being sealed, every implementation is one of these nested types, so a `when` over it can be
 * exhaustive without an else branch.
 */
sealed interface MiliUiAction {
    data class TabSelected(val value: Int) : MiliUiAction
    data class BootReady(val core: String, val api: String) : MiliUiAction
    data class BootFailed(val message: String) : MiliUiAction
    /**
     * The version may be null, while the note and error strings always travel with it.
     */
    data class VersionLoaded(val version: RemoteVersion?, val note: String, val error: String) : MiliUiAction
    data class SearchStarted(val keyword: String) : MiliUiAction
    data class SearchFailed(val message: String) : MiliUiAction
    data class PlayerStarted(val song: Song) : MiliUiAction
    data class LyricLoaded(val lyric: Lyric) : MiliUiAction
    data class LyricFailed(val message: String) : MiliUiAction
    data class DownloadStarted(val key: String) : MiliUiAction
    data class DownloadProgress(val value: Int) : MiliUiAction
    /**
     * A data object has no payload and only a single instance.
     */
    data object DownloadFinished : MiliUiAction
    data class DownloadFailed(val message: String) : MiliUiAction
    data object BootStarted : MiliUiAction
}
