/*
 * Extension functions on MiliPage that scan device audio into localTracks, derive the visible
 * libraryRows from it, and load and save user switches. scanLibrary fills localTracks inside a
 * coroutine and then calls applyLibraryFilter, so the rows always match the latest scan. Each
 * update function sets its field at once and writes "1" or "0" in the background, the format
 * loadPreferences reads back.
 */
package com.pritatec.app

import com.pritatec.app.data.LocalTrack
import com.pritatec.app.data.PLAYBACK_AUTOPLAY_PREF
import com.pritatec.app.data.PLAYBACK_MEMORY_KEY
import com.pritatec.app.data.PLAYBACK_RESTORE_PREF
import kotlinx.coroutines.launch

fun MiliPage.scanLibrary(silent: Boolean = false) {
    // Without permission it only requests it and returns, so the user has to start the scan again
    // after granting.
    if (!platform.hasAudioPermission()) {
        platform.requestAudioPermission()
        libraryError = "授权读取音频后，再点一次「扫描」"
        return
    }
    libraryLoading = true
    libraryError = ""
    scope.launch {
        val scan = platform.scanLocal()
        // Clearing before adding replaces the list, so a rescan never duplicates tracks.
        localTracks.clear()
        localTracks.addAll(scan.tracks)
        applyLibraryFilter()
        scannedOnce = true
        // A non-blank error is shown even when tracks were found, and those tracks are kept.
        if (scan.error.isNotBlank()) libraryError = scan.error
        libraryLoading = false
        // With silent set, only the completion toast is skipped; errors still appear.
        if (!silent && scan.tracks.isNotEmpty()) {
            platform.toast("扫描完成，共 ${scan.tracks.size} 首")
        }
    }
}


/**
 * Matching ignores case on title, artist or album, and a blank query keeps every track; " rock "
 * trims to "rock" and matches album "Rock Hits".
 */
fun MiliPage.applyLibraryFilter() {
    val query = libraryQuery.trim()
    val filtered = localTracks.filter { item ->
        query.isEmpty() || item.displayTitle.contains(query, true) ||
            item.displayArtist.contains(query, true) || item.album.contains(query, true)
    }
    // 1 = by title, 2 = by artist, anything else = newest first
    val sorted = when (librarySort) {
        // Lowercasing puts "apple" before "Banana" instead of ranking uppercase letters first.
        1 -> filtered.sortedWith(compareBy<LocalTrack> { it.displayTitle.lowercase() })
        2 -> filtered.sortedWith(compareBy<LocalTrack> { it.displayArtist.lowercase() })
        else -> filtered.sortedByDescending { it.dateAdded }
    }
    libraryRows.clear()
    libraryRows.addAll(sorted)
}


// Every switch defaults to on unless stored as "0", except autoplay which needs an explicit "1".
suspend fun MiliPage.loadPreferences() {
    lyricTranslation = platform.getPref("lyric.translation") != "0"
    keepScreenOn = platform.getPref("player.keep_screen_on") != "0"
    saveDownloadLyric = platform.getPref("download.save_lyric") != "0"
    restorePlayback = platform.getPref(PLAYBACK_RESTORE_PREF) != "0"
    autoPlayOnLaunch = platform.getPref(PLAYBACK_AUTOPLAY_PREF) == "1"
}


fun MiliPage.updateLyricTranslation(on: Boolean) {
    lyricTranslation = on
    scope.launch { platform.putPref("lyric.translation", if (on) "1" else "0") }
}


fun MiliPage.updateKeepScreenOn(on: Boolean) {
    keepScreenOn = on
    // The screen stays awake only while the player is shown, even with the switch on.
    platform.setKeepScreenOn(showPlayer && on)
    scope.launch { platform.putPref("player.keep_screen_on", if (on) "1" else "0") }
}


fun MiliPage.updateSaveDownloadLyric(on: Boolean) {
    saveDownloadLyric = on
    scope.launch { platform.putPref("download.save_lyric", if (on) "1" else "0") }
}


fun MiliPage.updateRestorePlayback(on: Boolean) {
    restorePlayback = on
    scope.launch { platform.putPref(PLAYBACK_RESTORE_PREF, if (on) "1" else "0") }
    // Turning restore off also clears the saved playback value, both in memory and in storage.
    if (!on) {
        lastSavedPlayback = ""
        scope.launch { platform.putPref(PLAYBACK_MEMORY_KEY, "") }
    }
}


fun MiliPage.updateAutoPlayOnLaunch(on: Boolean) {
    autoPlayOnLaunch = on
    scope.launch { platform.putPref(PLAYBACK_AUTOPLAY_PREF, if (on) "1" else "0") }
}
