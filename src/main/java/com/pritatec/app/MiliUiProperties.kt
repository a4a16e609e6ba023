/*
 * Exposes each field of MiliPage's uiState as a read-write extension property, so callers can
 * write `page.playing = true` instead of building a copied state themselves. Every getter reads
 * the named field from uiState on each access, and every setter passes update a lambda that copies
 * the state it receives with only that one field replaced. Because each assignment is its own
 * update call, setting several properties makes several separate copies rather than one combined
 * change. The file ends with a check that treats a very short lyric containing a marker phrase as
 * an instrumental track.
 */
package com.pritatec.app

import com.pritatec.app.data.Lyric
import com.pritatec.app.data.RemoteVersion
import com.pritatec.app.data.Song

/**
 * Extension properties cannot have backing fields, so this value is never cached here: reading it
 * returns whatever uiState holds at that moment, and writing it only describes the change to
 * update.
 */
var MiliPage.booting: Boolean
    get() = uiState.booting
    set(value) = update { it.copy(booting = value) }

var MiliPage.bootError: String
    get() = uiState.bootError
    set(value) = update { it.copy(bootError = value) }

var MiliPage.coreVersion: String
    get() = uiState.coreVersion
    set(value) = update { it.copy(coreVersion = value) }

var MiliPage.apiVersion: String
    get() = uiState.apiVersion
    set(value) = update { it.copy(apiVersion = value) }

var MiliPage.notice: String
    get() = uiState.notice
    set(value) = update { it.copy(notice = value) }

/**
 * Stored as a raw Int with no range check here, so any assigned value, negative or out of range,
 * reaches the state unchanged.
 */
var MiliPage.tab: Int
    get() = uiState.tab
    set(value) = update { it.copy(tab = value) }

var MiliPage.topLoading: Boolean
    get() = uiState.topLoading
    set(value) = update { it.copy(topLoading = value) }

var MiliPage.topError: String
    get() = uiState.topError
    set(value) = update { it.copy(topError = value) }

var MiliPage.topSourceIndex: Int
    get() = uiState.topSourceIndex
    set(value) = update { it.copy(topSourceIndex = value) }

var MiliPage.detailOpen: Boolean
    get() = uiState.detailOpen
    set(value) = update { it.copy(detailOpen = value) }

var MiliPage.detailLoading: Boolean
    get() = uiState.detailLoading
    set(value) = update { it.copy(detailLoading = value) }

var MiliPage.detailError: String
    get() = uiState.detailError
    set(value) = update { it.copy(detailError = value) }

var MiliPage.detailTitle: String
    get() = uiState.detailTitle
    set(value) = update { it.copy(detailTitle = value) }

var MiliPage.detailSource: String
    get() = uiState.detailSource
    set(value) = update { it.copy(detailSource = value) }

var MiliPage.detailKey: String
    get() = uiState.detailKey
    set(value) = update { it.copy(detailKey = value) }

var MiliPage.query: String
    get() = uiState.query
    set(value) = update { it.copy(query = value) }

var MiliPage.searchLoading: Boolean
    get() = uiState.searchLoading
    set(value) = update { it.copy(searchLoading = value) }

var MiliPage.searchError: String
    get() = uiState.searchError
    set(value) = update { it.copy(searchError = value) }

var MiliPage.searchNotice: String
    get() = uiState.searchNotice
    set(value) = update { it.copy(searchNotice = value) }

var MiliPage.hasSearched: Boolean
    get() = uiState.hasSearched
    set(value) = update { it.copy(hasSearched = value) }

var MiliPage.libraryLoading: Boolean
    get() = uiState.libraryLoading
    set(value) = update { it.copy(libraryLoading = value) }

var MiliPage.libraryError: String
    get() = uiState.libraryError
    set(value) = update { it.copy(libraryError = value) }

var MiliPage.libraryQuery: String
    get() = uiState.libraryQuery
    set(value) = update { it.copy(libraryQuery = value) }

/**
 * Like tab, this Int is copied in as given, and nothing in this file maps or clamps it.
 */
var MiliPage.librarySort: Int
    get() = uiState.librarySort
    set(value) = update { it.copy(librarySort = value) }

var MiliPage.scannedOnce: Boolean
    get() = uiState.scannedOnce
    set(value) = update { it.copy(scannedOnce = value) }

/**
 * Assigning currentIndex leaves currentSong untouched, and the reverse is also true. Nothing here
 * keeps the two in step, so a caller that changes one must also set the other.
 */
var MiliPage.currentIndex: Int
    get() = uiState.currentIndex
    set(value) = update { it.copy(currentIndex = value) }

var MiliPage.currentSong: Song?
    get() = uiState.currentSong
    set(value) = update { it.copy(currentSong = value) }

var MiliPage.playing: Boolean
    get() = uiState.playing
    set(value) = update { it.copy(playing = value) }

/**
 * Each write is a full update call that makes one state copy. A caller that sets positionMs and
 * durationMs one after the other makes two copies.
 */
var MiliPage.positionMs: Long
    get() = uiState.positionMs
    set(value) = update { it.copy(positionMs = value) }

var MiliPage.durationMs: Long
    get() = uiState.durationMs
    set(value) = update { it.copy(durationMs = value) }

var MiliPage.playerError: String
    get() = uiState.playerError
    set(value) = update { it.copy(playerError = value) }

var MiliPage.showPlayer: Boolean
    get() = uiState.showPlayer
    set(value) = update { it.copy(showPlayer = value) }

var MiliPage.showQueue: Boolean
    get() = uiState.showQueue
    set(value) = update { it.copy(showQueue = value) }

var MiliPage.showSettings: Boolean
    get() = uiState.showSettings
    set(value) = update { it.copy(showSettings = value) }

var MiliPage.showAbout: Boolean
    get() = uiState.showAbout
    set(value) = update { it.copy(showAbout = value) }

var MiliPage.downloadingKey: String
    get() = uiState.downloadingKey
    set(value) = update { it.copy(downloadingKey = value) }

/**
 * The Int is stored without bounds, so any limit on its range must come from the code that assigns
 * it.
 */
var MiliPage.downloadProgress: Int
    get() = uiState.downloadProgress
    set(value) = update { it.copy(downloadProgress = value) }

var MiliPage.shuffle: Boolean
    get() = uiState.shuffle
    set(value) = update { it.copy(shuffle = value) }

var MiliPage.repeatMode: Int
    get() = uiState.repeatMode
    set(value) = update { it.copy(repeatMode = value) }

var MiliPage.showFavorites: Boolean
    get() = uiState.showFavorites
    set(value) = update { it.copy(showFavorites = value) }

var MiliPage.showDownloads: Boolean
    get() = uiState.showDownloads
    set(value) = update { it.copy(showDownloads = value) }

var MiliPage.downloadsLoading: Boolean
    get() = uiState.downloadsLoading
    set(value) = update { it.copy(downloadsLoading = value) }

var MiliPage.versionLoading: Boolean
    get() = uiState.versionLoading
    set(value) = update { it.copy(versionLoading = value) }

var MiliPage.versionChecked: Boolean
    get() = uiState.versionChecked
    set(value) = update { it.copy(versionChecked = value) }

var MiliPage.versionError: String
    get() = uiState.versionError
    set(value) = update { it.copy(versionError = value) }

var MiliPage.versionNote: String
    get() = uiState.versionNote
    set(value) = update { it.copy(versionNote = value) }

/**
 * Null is stored as given and returned unchanged by the getter, so readers must handle a missing
 * remote version.
 */
var MiliPage.remoteVersion: RemoteVersion?
    get() = uiState.remoteVersion
    set(value) = update { it.copy(remoteVersion = value) }

var MiliPage.lyricTranslation: Boolean
    get() = uiState.lyricTranslation
    set(value) = update { it.copy(lyricTranslation = value) }

var MiliPage.keepScreenOn: Boolean
    get() = uiState.keepScreenOn
    set(value) = update { it.copy(keepScreenOn = value) }

var MiliPage.saveDownloadLyric: Boolean
    get() = uiState.saveDownloadLyric
    set(value) = update { it.copy(saveDownloadLyric = value) }

var MiliPage.restorePlayback: Boolean
    get() = uiState.restorePlayback
    set(value) = update { it.copy(restorePlayback = value) }

var MiliPage.autoPlayOnLaunch: Boolean
    get() = uiState.autoPlayOnLaunch
    set(value) = update { it.copy(autoPlayOnLaunch = value) }

/**
 * Unlike remoteVersion and currentSong, this property is non-null, so clearing the lyric means
 * assigning some Lyric value rather than null.
 */
var MiliPage.lyric: Lyric
    get() = uiState.lyric
    set(value) = update { it.copy(lyric = value) }

var MiliPage.lyricLoading: Boolean
    get() = uiState.lyricLoading
    set(value) = update { it.copy(lyricLoading = value) }

var MiliPage.lyricError: String
    get() = uiState.lyricError
    set(value) = update { it.copy(lyricError = value) }

var MiliPage.lyricIndex: Int
    get() = uiState.lyricIndex
    set(value) = update { it.copy(lyricIndex = value) }

var MiliPage.scrubbing: Boolean
    get() = uiState.scrubbing
    set(value) = update { it.copy(scrubbing = value) }

/**
 * The Float is stored without clamping, so a value outside 0..1 reaches the state unchanged.
 */
var MiliPage.scrubRatio: Float
    get() = uiState.scrubRatio
    set(value) = update { it.copy(scrubRatio = value) }

/**
 * Returns true only when lyricLines holds one or two lines and at least one of them contains a
 * marker. For example, a single line "Instrumental" gives true. Three lines give false even if one
 * contains a marker, and an empty list gives false because the isNotEmpty check fails first.
 */
internal fun MiliPage.isInstrumentalLyric(): Boolean =
    lyricLines.isNotEmpty() &&
        lyricLines.size <= 2 &&
        lyricLines.any {
            // The two escaped markers use contains with its default case-sensitive match, while
            // "instrumental" ignores case, so "INSTRUMENTAL" matches. The matches are on
            // substrings anywhere in the line, not on the whole line.
            it.text.contains("\u7eaf\u97f3\u4e50") ||
                it.text.contains("\u8bf7\u6b23\u8d4f") ||
                it.text.contains("instrumental", ignoreCase = true)
        }
