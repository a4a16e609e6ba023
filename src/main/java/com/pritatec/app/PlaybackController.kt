/*
 * Extension functions on MiliPage that drive playback: they turn songs into a queue of
 * PlayableItem, keep the page's queue, currentIndex, currentSong, positionMs and durationMs in
 * step with the audio player, and call savePlaybackState after most queue, mode and position
 * changes. Favorites are read from and written to the "favorites" pref as an encoded song list.
 * Lyrics load in a coroutine per song, and a request counter lets only the newest reply update
 * state. Local songs try several lyric sources in turn, and syncLyricScroll maps positionMs to a
 * lyric line and scrolls the lyric list.
 */
package com.pritatec.app

import com.pritatec.app.data.CoreApi
import com.pritatec.app.data.LocalTrack
import com.pritatec.app.data.Lyric
import com.pritatec.app.data.PlayableItem
import com.pritatec.app.data.Song
import com.pritatec.app.data.decodeSongList
import com.pritatec.app.data.encodeSongList
import com.pritatec.app.data.withoutCredits
import com.tencent.kuikly.core.directives.scrollToPosition
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Does nothing without a current song; the keepScreenOn setting is applied only while the player
 * is shown, and closePlayer turns it off again.
 */
internal fun MiliPage.openPlayer() {
    if (currentSong == null) return
    showPlayer = true
    platform.setKeepScreenOn(keepScreenOn)
}

internal fun MiliPage.closePlayer() {
    showPlayer = false
    platform.setKeepScreenOn(false)
}

internal fun MiliPage.openQueue() {
    if (currentSong == null) return
    showQueue = true
    scrollQueueToCurrent()
}

/**
 * 把歌曲队列列表滚到当前播放项 [currentIndex]（等布局完成，分三次尝试滚动）。
 */
internal fun MiliPage.scrollQueueToCurrent() {
    // The index is captured before launching, so later track changes do not move this scroll.
    val target = currentIndex
    if (target < 0) return
    scope.launch {
        // Scroll attempts run about 80, 240 and 400 ms after launch; runCatching swallows failures
        // from attempts made before the list view is ready.
        repeat(3) { step ->
            delay(if (step == 0) 80L else 160L)
            queueListRef?.view?.let { queueView ->
                runCatching { queueView.scrollToPosition(target, -52.0f, false) }
            }
        }
    }
}

internal fun MiliPage.playSongs(songs: List<Song>, startIndex: Int) {
    // Returns without changes when there is no api client or the list is empty.
    val client = api ?: return
    if (songs.isEmpty()) return
    val items = songs.map { song ->
        val isLocal = song.source == "local"
        // The cover is first passed through rawCoverUrl; local songs then keep their own url and
        // cover, while others get stream and cover URLs from the client, and the prepared song is
        // kept in the item as well.
        val prepared = song.copy(cover = client.rawCoverUrl(song.cover))
        val url = if (isLocal) prepared.url else client.streamUrl(prepared)
        val coverUrl = if (isLocal) prepared.cover else client.coverUrl(prepared.cover, prepared.source)
        PlayableItem(prepared.copy(cover = coverUrl), url, isLocal, prepared)
    }
    // Out-of-range starts are clamped, e.g. startIndex 7 with 3 songs gives 2, and -1 gives 0.
    val safeStart = startIndex.coerceIn(0, items.lastIndex)
    queue.clear()
    queue.addAll(items)
    currentIndex = safeStart
    dispatch(MiliUiAction.PlayerStarted(items[safeStart].song))
    // Song duration is in seconds, so 215 becomes 215000 ms.
    durationMs = items[safeStart].song.duration * 1000L
    positionMs = 0L
    audio.setQueue(items, safeStart, true)
    savePlaybackState()
    loadLyric(items[safeStart].song)
}

internal fun MiliPage.playLocal(index: Int) {
    val tracks = libraryRows
    // Returns on an invalid index; the whole library is queued so playback can continue past the
    // chosen track.
    tracks.getOrNull(index) ?: return
    val playable = tracks.map { track ->
        track.asSong().copy(url = track.uri)
    }
    playSongs(playable, index)
}

internal fun MiliPage.togglePlay() {
    // With nothing loaded, toggling play starts the first library track instead.
    if (currentSong == null) {
        if (libraryRows.isNotEmpty()) playLocal(0)
        return
    }
    audio.toggle()
}

internal fun MiliPage.toggleShuffle() {
    shuffle = !shuffle
    audio.setShuffle(shuffle)
    savePlaybackState()
}

internal fun MiliPage.cycleRepeat() {
    // Cycles through the three modes 0, 1, 2, then back to 0.
    repeatMode = (repeatMode + 1) % 3
    audio.setRepeatMode(repeatMode)
    savePlaybackState()
}

internal fun MiliPage.clearQueue() {
    queue.clear()
    currentSong = null
    currentIndex = -1
    playing = false
    positionMs = 0L
    durationMs = 0L
    audio.setQueue(emptyList(), 0, false)
    savePlaybackState()
}

internal fun MiliPage.removeFromQueue(index: Int) {
    if (index !in queue.indices) return
    val removingCurrent = index == currentIndex
    queue.removeAt(index)
    // Removing the playing item clears the current song but keeps position and duration; removing
    // an earlier item shifts the index down, e.g. currentIndex 4 and index 1 give 3.
    if (removingCurrent) {
        currentIndex = -1
        currentSong = null
        playing = false
    } else if (index < currentIndex) {
        currentIndex--
    }
    // The player removes the same index after the page list is updated.
    audio.removeAt(index)
    if (queue.isEmpty()) {
        currentSong = null
        currentIndex = -1
        playing = false
        positionMs = 0L
        durationMs = 0L
    }
    savePlaybackState()
}

internal suspend fun MiliPage.loadFavorites() {
    val raw = platform.getPref("favorites").orEmpty()
    favorites.clear()
    favorites.addAll(decodeSongList(raw))
}

internal fun MiliPage.toggleFavorite(song: Song?) {
    if (song == null) return
    // Favorites are matched by key, so the call toggles: an existing entry is removed, a new one
    // is put at the front.
    val index = favorites.indexOfFirst { it.key == song.key }
    if (index >= 0) {
        favorites.removeAt(index)
    } else {
        favorites.add(0, song)
    }
    // The list is encoded before launching, so the write stores the list as it was after this
    // toggle.
    val snapshot = encodeSongList(favorites.toList())
    scope.launch { platform.putPref("favorites", snapshot) }
}

internal fun MiliPage.playFavorites(index: Int) {
    val tracks = favorites.toList()
    if (tracks.isEmpty()) return
    playSongs(tracks, index)
}

internal fun MiliPage.playQueueIndex(index: Int) {
    // Jumps within the existing queue without rebuilding it; an invalid index is ignored.
    val item = queue.getOrNull(index) ?: return
    currentIndex = index
    currentSong = item.song
    durationMs = item.song.duration * 1000L
    positionMs = 0L
    audio.playIndex(index)
    savePlaybackState()
    loadLyric(item.song)
}

internal fun MiliPage.loadLyric(song: Song) {
    val client = api ?: return
    // Old lyric state is cleared at once so the previous song's lines are not shown while loading.
    lyric = Lyric()
    lyricLines.clear()
    lyricIndex = -1
    lyricError = ""
    lyricLoading = true
    // Each call bumps lyricRequest; the captured value identifies this request.
    val request = ++lyricRequest
    scope.launch {
        try {
            val loaded = if (song.source == "local") {
                loadLocalLyric(this@loadLyric, client, song)
            } else {
                client.lyricFor(song)
            }
            // A reply to an earlier request is dropped, so a slower one can't replace the current
            // song's lyric.
            if (request != lyricRequest) return@launch
            lyric = loaded
            lyricLines.clear()
            lyricLines.addAll(lyric.lines)
            if (lyric.lines.isEmpty()) lyricError = "没有找到歌词"
        } catch (_: Exception) {
            if (request == lyricRequest) lyricError = "歌词服务暂时不可用"
        } finally {
            if (request == lyricRequest) lyricLoading = false
        }
    }
}

/**
 * Tries, in order, embedded lyrics, lyrics of the song returned by originalSong, and lyricMatch;
 * each step's failure is swallowed and only results with lines are accepted.
 */
private suspend fun loadLocalLyric(page: MiliPage, client: CoreApi, song: Song): Lyric {
    val id = song.id.removePrefix("local:").toLongOrNull()
    // The track is looked up in localTracks, then downloadedTracks, and otherwise built from the
    // song; an id that does not parse leaves it null.
    val track = id?.let {
        page.localTracks.firstOrNull { track -> track.id == id }
            ?: page.downloadedTracks.firstOrNull { item -> item.track.id == id }?.track
            ?: song.toLocalTrack(id)
    }
    track?.let {
        val embedded = runCatching { page.platform.localLyric(it) }.getOrNull()?.withoutCredits()
        if (embedded?.lines?.isNotEmpty() == true) return embedded

        runCatching { page.platform.originalSong(it) }.getOrNull()?.let { online ->
            val onlineLyric = runCatching { client.lyricFor(online) }.getOrNull()?.withoutCredits()
            if (onlineLyric?.lines?.isNotEmpty() == true) return onlineLyric
        }

        val matched = runCatching { client.lyricMatch(it) }.getOrNull()?.withoutCredits()
        if (matched?.lines?.isNotEmpty() == true) return matched
    }
    // Final attempt matches on the song's own fields, using -1 as id when none parsed.
    val fallback = LocalTrack(
        id = id ?: -1L,
        title = song.name,
        artist = song.artist,
        album = song.album,
        durationSec = song.duration,
        uri = song.url,
        coverUri = song.cover
    )
    // An empty Lyric is returned when all sources fail, and loadLyric then reports that no lyric
    // was found.
    return runCatching { client.lyricMatch(fallback) }.getOrNull()?.withoutCredits() ?: Lyric()
}

private fun Song.toLocalTrack(id: Long): LocalTrack =
    LocalTrack(
        id = id,
        title = name,
        artist = artist,
        album = album,
        durationSec = duration,
        uri = url,
        coverUri = cover
    )

internal fun MiliPage.seekToRatio(ratio: Float) {
    // Falls back to the song's duration in seconds when durationMs is unknown; e.g. ratio 0.25 of
    // 200000 ms seeks to 50000.
    val duration = if (durationMs > 0L) durationMs else (currentSong?.duration ?: 0) * 1000L
    if (duration <= 0) return
    audio.seekTo((ratio.coerceIn(0f, 1f) * duration.toFloat()).toLong())
    positionMs = (ratio.coerceIn(0f, 1f) * duration.toFloat()).toLong()
    savePlaybackState()
}

internal fun MiliPage.seekToLine(startMs: Long) {
    audio.seekTo(startMs)
    positionMs = startMs
    savePlaybackState()
}

internal fun MiliPage.syncLyricScroll() {
    val nextIndex = lyric.indexAt(positionMs)
    // Scrolling happens only when the active line changes, not on every position update.
    if (nextIndex == lyricIndex) return
    lyricIndex = nextIndex
    if (nextIndex >= 0) {
        // 目标偏移上移约 2.9 行，让当前行靠近视口中部。
        val lineHeight = playerMetrics.lyricLineHeight
        // E.g. lineHeight 40 and index 10 give 400 − 116 = 284; index 1 gives a negative value,
        // clamped to 0.
        val target = (nextIndex * lineHeight - lineHeight * 2.9f).coerceAtLeast(0f)
        lyricListRef?.view?.setContentOffset(0f, target, true)
    }
}
