package com.pritatec.app

import com.pritatec.app.data.CoreApi
import com.pritatec.app.data.DownloadTask
import com.pritatec.app.data.DownloadedTrack
import com.pritatec.app.data.HotKeyword
import com.pritatec.app.data.LocalTrack
import com.pritatec.app.data.LyricLine
import com.pritatec.app.data.PlayableItem
import com.pritatec.app.data.SearchResult
import com.pritatec.app.data.Song
import com.pritatec.app.data.TopListSource
import com.pritatec.app.platform.AudioEngine
import com.pritatec.app.platform.MiliPlatform
import com.pritatec.app.platform.currentPlatform
import com.pritatec.app.ui.MiliColors
import com.tencent.kuikly.core.base.BackPressCallback
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.InputView
import com.tencent.kuikly.core.views.ListView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Root pager. Owns cross-platform observable state and drives the engine contract. */
internal class MiliPage : Pager() {
    internal val platform: MiliPlatform = currentPlatform()
    internal val audio: AudioEngine by lazy { platform.audio() }
    internal var api: CoreApi? = null

    internal var uiState by observable(ObservableThreadSafetyMode.NONE, MiliUiState())
        private set

    // Observable lists backing the UI.
    internal var topSources by observableList<TopListSource>(ObservableThreadSafetyMode.NONE)
    internal var chartRows by observableList<ChartRow>(ObservableThreadSafetyMode.NONE)
    internal var detailSongs by observableList<Song>(ObservableThreadSafetyMode.NONE)
    /**
     * Plain maps, so writes to these caches do not trigger UI updates.
     */
    internal val detailCache = mutableMapOf<String, List<Song>>()
    internal var searchRows by observableList<SearchRow>(ObservableThreadSafetyMode.NONE)
    internal val searchCache = mutableMapOf<String, SearchResult>()
    internal var hotKeywords by observableList<HotKeyword>(ObservableThreadSafetyMode.NONE)
    internal var history by observableList<String>(ObservableThreadSafetyMode.NONE)
    internal var localTracks by observableList<LocalTrack>(ObservableThreadSafetyMode.NONE)
    internal var libraryRows by observableList<LocalTrack>(ObservableThreadSafetyMode.NONE)
    internal var queue by observableList<PlayableItem>(ObservableThreadSafetyMode.NONE)
    internal var lastSavedPlayback: String = ""
    // While true, engine snapshots leave the UI playback position untouched.
    internal var restoringPlayback: Boolean = false
    internal var favorites by observableList<Song>(ObservableThreadSafetyMode.NONE)
    internal var downloadTasks by observableList<DownloadTask>(ObservableThreadSafetyMode.NONE)
    internal var downloadedTracks by observableList<DownloadedTrack>(ObservableThreadSafetyMode.NONE)
    internal var lyricLines by observableList<LyricLine>(ObservableThreadSafetyMode.NONE)

    internal lateinit var scope: CoroutineScope

    internal var pageScopeReady: Boolean = false
        private set

    // View references set by the UI.
    internal var lyricListRef: ViewRef<ListView<*, *>>? = null
    internal var queueListRef: ViewRef<ListView<*, *>>? = null
    internal var searchInputRef: ViewRef<InputView>? = null

    internal fun update(transform: (MiliUiState) -> MiliUiState) {
        uiState = transform(uiState)
    }

    internal fun dispatch(action: MiliUiAction) {
        uiState = MiliReducer.reduce(uiState, action)
    }

    internal val bootState: Int
        get() = when {
            // Booting wins over an error, so an error shows only once booting is false.
            booting -> 0
            bootError.isNotBlank() -> 2
            else -> 1
        }

    internal val clientVersion: String
        get() = pagerData.params.optString("appVersion").ifBlank { "2.0.0" }

    override fun created() {
        super.created()
        platform.captureUiThread()
        // The scope must exist before pageScopeReady is set and before anything is launched or
        // hydrated.
        scope = CoroutineScope(SupervisorJob() + platform.uiDispatcher())
        pageScopeReady = true
        hydratePlaybackFromEngine()

        scope.launch { loadHistory() }
        scope.launch { loadFavorites() }
        scope.launch { loadPreferences() }

        backPressHandler.addCallback(object : BackPressCallback() {
            override fun handleOnBackPressed() {
                // Back closes one layer at a time in this fixed order; the platform finishes only
                // when nothing is open.
                when {
                    showQueue -> showQueue = false
                    showFavorites -> showFavorites = false
                    showSettings -> showSettings = false
                    showAbout -> showAbout = false
                    detailOpen -> detailOpen = false
                    showPlayer -> closePlayer()
                    else -> platform.finish()
                }
            }
        })

        // Keep playback state in sync with the audio engine.
        audio.listener = { snap ->
            var dirty = false
            val qi = snap.index
            if (qi in queue.indices && qi != currentIndex) {
                // A new engine index replaces the current song, resets the position to zero and
                // reloads lyrics; the duration is first estimated from the song's seconds, e.g.
                // 215 becomes 215000 ms.
                dirty = true
                currentIndex = qi
                currentSong = queue[qi].song
                durationMs = queue[qi].song.duration * 1000L
                positionMs = 0L
                loadLyric(queue[qi].song)
            }
            if (playing != snap.playing) {
                dirty = true
            }
            playing = snap.playing
            if (snap.durationMs > 0L) {
                // A zero or negative engine duration is ignored, so the estimate from the song
                // stays until the engine reports a real value.
                durationMs = snap.durationMs
            }
            if (!scrubbing && !restoringPlayback) {
                // While scrubbing or restoring, engine positions are dropped so the UI position
                // the user or restore set is not overwritten.
                positionMs = snap.positionMs
            }
            if (snap.ended && queue.isNotEmpty()) {
                // A finished track with a non-empty queue always ends as not playing and is saved.
                playing = false
                dirty = true
            }
            if (dirty) savePlaybackState()
        }

        scope.launch { bootstrap() }

        // Poll playback position / track sync for stable progress + lyric highlight.
        scope.launch {
            var tick = 0
            while (isActive) {
                delay(500)
                // Re-hydrate the queue when the engine has playback but the page has none.
                if (queue.isEmpty() && audio.currentIndex >= 0) {
                    hydratePlaybackFromEngine()
                }
                if (playing) {
                    positionMs = audio.positionMs
                    // Polling only fills an unknown duration, never replaces a known one.
                    if (durationMs <= 0L && audio.durationMs > 0L) {
                        durationMs = audio.durationMs
                    }
                }
                syncLyricScroll()
                tick++
                if (tick >= 10) {
                    tick = 0
                    if (queue.isNotEmpty()) savePlaybackState()
                }
            }
        }
    }

    override fun pageWillDestroy() {
        // Playback is saved before the scope is cancelled and the listener is detached, so the
        // final state still reflects the engine.
        savePlaybackState(true)
        // created() may not have run, so scope can still be uninitialized here.
        if (::scope.isInitialized) scope.cancel()
        // Detaching the listener stops engine callbacks from writing into this page after
        // destruction.
        audio.listener = null
        api?.close()
        api = null
        super.pageWillDestroy()
    }

    /**
     * Favorites match by key, and a null song is never a favorite.
     */
    internal fun isFavorite(song: Song?): Boolean = song != null && favorites.any { it.key == song.key }

    override fun body(): ViewBuilder {
        val page = this
        return {
            attr {
                backgroundColor(MiliColors.bg())
                backgroundLinearGradient(
                    Direction.TO_BOTTOM,
                    ColorStop(Color(0xFF0B0F17L), 0f),
                    ColorStop(Color(0xFF111A2EL), 1f)
                )
            }

            vbind({ page.bootState }) {
                when (page.bootState) {
                    0 -> BootScreen()
                    2 -> BootErrorScreen(page)
                    else -> MainScaffold(page)
                }
            }

            vif({ page.showPlayer && page.currentSong != null }) { FullPlayer(page) }
            vif({ page.showQueue }) { QueueOverlay(page) }
            vif({ page.showFavorites }) { FavoritesOverlay(page) }
            vif({ page.showDownloads }) { DownloadsOverlay(page) }
            vif({ page.detailOpen }) { TopListDetail(page) }
            vif({ page.showSettings }) { SettingsOverlay(page) }
            vif({ page.showAbout }) { AboutOverlay(page) }
        }
    }
}
