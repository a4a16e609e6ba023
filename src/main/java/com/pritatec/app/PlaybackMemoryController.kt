/*
 * Saves and restores the page's playback queue, index, position, shuffle and repeat mode through
 * platform prefs. hydratePlaybackFromEngine copies state from the audio engine into a page whose
 * queue is empty. restoreLastPlayback rebuilds state from the saved pref when the page has no
 * queue and no song. savePlaybackState writes the encoded state. lastSavedPlayback holds the last
 * written text so that unchanged saves are skipped, and setting it to "" forces the next save to
 * write.
 */
package com.pritatec.app

import com.pritatec.app.data.PLAYBACK_AUTOPLAY_PREF
import com.pritatec.app.data.PLAYBACK_MEMORY_KEY
import com.pritatec.app.data.PLAYBACK_RESTORE_PREF
import com.pritatec.app.data.decodePlaybackMemory
import com.pritatec.app.data.encodePlaybackMemory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun MiliPage.hydratePlaybackFromEngine() {
    if (queue.isNotEmpty()) return
    val recovered = audio.queueItems()
    if (recovered.isEmpty()) return
    // Falls back to the first item when the engine's index is out of range, e.g. index 5 with 3
    // items gives 0.
    val recoveredIndex = audio.currentIndex.takeIf { it in recovered.indices } ?: 0
    queue.clear()
    queue.addAll(recovered)
    currentIndex = recoveredIndex
    currentSong = recovered[recoveredIndex].song
    // When the engine reports no duration, the song's seconds are used instead, e.g. 215 becomes
    // 215000 ms.
    durationMs = audio.durationMs.takeIf { it > 0L } ?: (recovered[recoveredIndex].song.duration * 1000L)
    positionMs = audio.positionMs
    playing = audio.isPlaying
    // Cleared so that the next save writes even if the text matches an earlier save.
    lastSavedPlayback = ""
    if (api != null && lyricLines.isEmpty() && !lyricLoading) {
        loadLyric(recovered[recoveredIndex].song)
    }
}

internal fun MiliPage.savePlaybackState(detached: Boolean = false) {
    if (!pageScopeReady) return
    if (!restorePlayback) return
    // An earlier save still lets an emptied queue overwrite the stored state.
    if (queue.isEmpty() && currentSong == null && lastSavedPlayback.isEmpty()) return
    val saved = encodePlaybackMemory(queue.toList(), currentIndex, positionMs, playing, shuffle, repeatMode)
    // The page's last save always writes: an earlier write of the same text may still be pending
    // in the page scope, which ends with the page.
    if (saved == lastSavedPlayback && !detached) return
    lastSavedPlayback = saved
    if (detached) {
        // This write runs on its own scope, which is not tied to the page scope.
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            platform.putPref(PLAYBACK_MEMORY_KEY, saved)
        }
    } else {
        scope.launch {
            platform.putPref(PLAYBACK_MEMORY_KEY, saved)
        }
    }
}

internal suspend fun MiliPage.restoreLastPlayback() {
    if (queue.isNotEmpty() || currentSong != null) return
    // Restoring is on unless the pref is exactly "0", so a missing pref still restores.
    if (platform.getPref(PLAYBACK_RESTORE_PREF) == "0") return
    val saved = platform.getPref(PLAYBACK_MEMORY_KEY)
    val memory = decodePlaybackMemory(saved ?: "") ?: return
    if (memory.isEmpty) return
    val api = api ?: return
    val restoredItems = memory.toPlayableItems(api::streamUrl, api::coverUrl)
    if (restoredItems.isEmpty()) return
    // The saved index is clamped into the rebuilt list, e.g. index 7 with 4 items gives 3.
    val restoredIndex = memory.safeIndex().coerceIn(0, restoredItems.lastIndex)
    val song = restoredItems[restoredIndex].song
    val restoredPosition = memory.safePositionMs()
    queue.clear()
    queue.addAll(restoredItems)
    currentIndex = restoredIndex
    currentSong = song
    durationMs = song.duration * 1000L
    positionMs = restoredPosition
    shuffle = memory.shuffle
    repeatMode = memory.repeatMode
    audio.setShuffle(shuffle)
    audio.setRepeatMode(repeatMode)
    // This flag is raised before setQueue and lowered only after the settle delay.
    restoringPlayback = true
    audio.setQueue(restoredItems, restoredIndex, autoPlay = false, startPositionMs = restoredPosition)
    playing = false
    loadLyric(song)
    // Playback starts automatically only when this pref is exactly "1".
    if (platform.getPref(PLAYBACK_AUTOPLAY_PREF) == "1") {
        audio.play()
        playing = true
    }
    // Give the engine time to settle before position updates are trusted again.
    delay(800)
    restoringPlayback = false
    // While paused, the saved position is put back after the settle window.
    if (!playing) positionMs = restoredPosition
    // Clearing first forces the restored state to be written once.
    lastSavedPlayback = ""
    savePlaybackState()
}
