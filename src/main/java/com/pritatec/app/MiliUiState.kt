/*
 * Holds the app's whole screen state as one immutable value, grouping boot status, top lists,
 * detail view, search, local library, playback, overlays, downloads, shuffle and repeat, version
 * check, settings, lyrics and seek scrubbing. As a Kotlin data class it gets structural equality
 * and copy(), so a new state is made by copying with only the changed fields.
 */
package com.pritatec.app

import com.pritatec.app.data.Lyric
import com.pritatec.app.data.RemoteVersion
import com.pritatec.app.data.Song

/**
 * Defaults describe the state before any load finishes: booting and topLoading start true while
 * every other loading flag starts false. currentIndex and lyricIndex start at -1, below any valid
 * list position, and currentSong starts null.
 */
data class MiliUiState(
    val booting: Boolean = true,
    val bootError: String = "",

    val coreVersion: String = "",
    val apiVersion: String = "",
    val notice: String = "",

    val tab: Int = 0,
    val topLoading: Boolean = true,
    val topError: String = "",
    val topSourceIndex: Int = 0,

    val detailOpen: Boolean = false,
    val detailLoading: Boolean = false,
    val detailError: String = "",
    val detailTitle: String = "",
    val detailSource: String = "",
    val detailKey: String = "",

    val query: String = "",
    val searchLoading: Boolean = false,
    val searchError: String = "",
    val searchNotice: String = "",
    val hasSearched: Boolean = false,

    val libraryLoading: Boolean = false,
    val libraryError: String = "",
    val libraryQuery: String = "",
    val librarySort: Int = 0,
    val scannedOnce: Boolean = false,

    val currentIndex: Int = -1,
    val currentSong: Song? = null,
    val playing: Boolean = false,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val playerError: String = "",

    val showPlayer: Boolean = false,
    val showQueue: Boolean = false,
    val showSettings: Boolean = false,
    val showAbout: Boolean = false,

    val downloadingKey: String = "",
    val downloadProgress: Int = 0,

    val shuffle: Boolean = false,
    val repeatMode: Int = 0,

    val showFavorites: Boolean = false,
    val showDownloads: Boolean = false,
    val downloadsLoading: Boolean = false,
    val versionLoading: Boolean = false,
    val versionChecked: Boolean = false,
    val versionError: String = "",
    val versionNote: String = "",
    val remoteVersion: RemoteVersion? = null,

    val lyricTranslation: Boolean = true,
    val keepScreenOn: Boolean = true,
    val saveDownloadLyric: Boolean = true,
    val restorePlayback: Boolean = true,
    val autoPlayOnLaunch: Boolean = false,

    val lyric: Lyric = Lyric(),
    val lyricLoading: Boolean = false,
    val lyricError: String = "",
    val lyricIndex: Int = -1,

    val scrubbing: Boolean = false,
    val scrubRatio: Float = 0f
)
