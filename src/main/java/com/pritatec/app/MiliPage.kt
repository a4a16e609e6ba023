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
import com.pritatec.app.ui.GlyphIcon
import com.pritatec.app.ui.Icons
import com.pritatec.app.ui.MiliColors
import com.pritatec.app.ui.PillButton
import com.tencent.kuikly.core.base.BackPressCallback
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.InputView
import com.tencent.kuikly.core.views.ListView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Root pager. Owns cross-platform observable state and drives the engine contract. */
class MiliPage : Pager() {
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
    // Counts loadLyric calls, so only the latest request's reply is shown.
    internal var lyricRequest: Int = 0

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
                    showDownloads -> showDownloads = false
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
                    // As with snapshots, the position the user or restore set is kept meanwhile.
                    if (!scrubbing && !restoringPlayback) positionMs = audio.positionMs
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
                    ColorStop(MiliColors.bg(), 0f),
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

/*
 * Builds the page's top-level views: a boot splash, a boot-failure screen with a retry button, the
 * main scaffold, and shared header and action-row builders. All state comes from MiliPage,
 * including tab, bootError, notice, api, scope, scannedOnce and platform. A TabItem click writes
 * ctx.tab, and the vbind in MainScaffold watches that value and rebuilds only the tab area. Retry
 * closes the current api and then runs bootstrap again on the page's coroutine scope.
 */

/**
 * Tab ids are compared against ctx.tab, and MainScaffold sends any value other than the first
 * three to the Mine screen.
 */
const val TAB_TOP = 0
const val TAB_SEARCH = 1
const val TAB_LIBRARY = 2
const val TAB_MINE = 3

const val LYRIC_LINE_HEIGHT = 38f

/**
 * Static splash that reads no page state, so it can be shown before anything has loaded.
 */
internal fun ViewContainer<*, *>.BootScreen() {
    View {
        attr { flex(1f); allCenter(); backgroundColor(MiliColors.bg()) }
        View {
            attr {
                width(78f); height(78f); borderRadius(24f)
                backgroundColor(MiliColors.accent()); allCenter()
            }
            Text { attr { text("米"); fontSize(34f); fontWeightBold(); color(Color(0xFFFFFFFFL)) } }
        }
        Text {
            attr { text("米粒音乐"); fontSize(24f); fontWeightBold(); color(MiliColors.text()); marginTop(20f) }
        }
        Text {
            attr { text("正在启动…"); fontSize(12f); color(MiliColors.text3()); marginTop(8f) }
        }
    }
}

internal fun ViewContainer<*, *>.BootErrorScreen(ctx: MiliPage) {
    View {
        // Horizontal padding only; top and bottom keep their defaults
        attr { flex(1f); allCenter(); padding(left = 34f, right = 34f) }
        Text { attr { text("暂时无法启动"); fontSize(20f); fontWeightBold(); color(MiliColors.text()) } }
        Text {
            attr {
                // The screen's only dynamic content is the failure text from ctx.bootError.
                text(ctx.bootError); fontSize(12.5f); color(MiliColors.text2())
                marginTop(10f); lineHeight(19f); textAlignCenter()
            }
        }
        View { attr { height(20f) } }
        PillButton("重试", { ctx.retryBootstrap() }, true)
    }
}

// Shows the notice and clears it after 4 s unless a newer one replaced it
fun MiliPage.showNotice(message: String) {
    notice = message
    // Equality decides whether to clear, so the same message shown twice shares the earlier timer:
    // "A" at 0 s and "A" again at 3 s is cleared at 4 s, not at 7 s.
    scope.launch { delay(4_000); if (notice == message) notice = "" }
}

private fun MiliPage.retryBootstrap() {
    // The old client is closed and nulled before bootstrap runs again, so the failed instance is
    // released first.
    api?.close(); api = null
    scope.launch { bootstrap() }
}

internal fun ViewContainer<*, *>.MainScaffold(ctx: MiliPage) {
    View {
        attr { flex(1f); flexDirectionColumn(); backgroundColor(MiliColors.bg()) }
        // Current tab screen (takes remaining space), fills full width
        View {
            attr { flex(1f) }
            // Only this subtree rebuilds when ctx.tab changes, and the mini player and bottom bar
            // stay mounted.
            vbind({ ctx.tab }) {
                when (ctx.tab) {
                    TAB_TOP -> TopListTab(ctx)
                    TAB_SEARCH -> SearchTab(ctx)
                    TAB_LIBRARY -> LibraryTab(ctx)
                    else -> MineTab(ctx)
                }
            }
        }
        // Mini player just above the bottom nav
        MiniPlayer(ctx)
        // Bottom bar — full width at the very bottom edge
        BottomBar(ctx)
    }
}

/**
 * The single Border value applies the 0.5 line on every side of the bar.
 */
private fun ViewContainer<*, *>.BottomBar(ctx: MiliPage) {
    View {
        attr {
            height(58f); flexDirectionRow()
            backgroundColor(MiliColors.surface())
            border(Border(0.5f, BorderStyle.SOLID, MiliColors.border()))
        }
        // Each TabItem has flex 1, so the four tabs share the bar width equally.
        TabItem(ctx, TAB_TOP, Icons.TAB_TOP, "榜单")
        TabItem(ctx, TAB_SEARCH, Icons.TAB_SEARCH, "搜索")
        TabItem(ctx, TAB_LIBRARY, Icons.TAB_LIBRARY, "音乐库")
        TabItem(ctx, TAB_MINE, Icons.TAB_MINE, "我的")
    }
}

private fun ViewContainer<*, *>.TabItem(ctx: MiliPage, value: Int, glyph: String, label: String) {
    View {
        // The label is combined with a fixed suffix to form each tab's accessibility name.
        attr { flex(1f); allCenter(); accessibility("${label}标签") }
        View {
            attr {
                width(44f); height(28f); borderRadius(14f)
                // The selected tab gets an accent pill, and the rest use a fully transparent
                // colour so the layout stays the same size.
                backgroundColor(if (ctx.tab == value) MiliColors.accent() else Color(0x00000000)); allCenter()
            }
            Text {
                attr {
                    text(glyph); fontFamily(Icons.ICON_FONT); fontSize(15f); fontWeightBold()
                    color(if (ctx.tab == value) Color(0xFFFFFFFFL) else MiliColors.text3())
                }
            }
        }
        Text {
            attr {
                text(label); fontSize(12f); fontWeightMedium()
                color(if (ctx.tab == value) MiliColors.accent() else MiliColors.text3())
                marginTop(3f)
            }
        }
        event {
            click {
                // The tab switch happens first, so the library screen shows even when no scan
                // starts.
                ctx.tab = value
                // First visit to the library triggers a scan when audio access is granted
                if (value == TAB_LIBRARY && !ctx.scannedOnce && ctx.platform.hasAudioPermission()) ctx.scanLibrary(true)
            }
        }
    }
}

// ─── shared UI helpers ─────────────────────────────────────────────────────

fun ViewContainer<*, *>.PageHeader(title: String, subtitle: String) {
    View {
        attr { padding(14f, 18f, 10f, 18f); flexDirectionColumn() }
        Text { attr { text(title); fontSize(27f); fontWeightBold(); color(MiliColors.text()) } }
        Text { attr { text(subtitle); fontSize(12f); color(MiliColors.text3()); marginTop(4f) } }
    }
}

/**
 * A blank glyph omits both the icon and its 11-wide spacer, and a blank subtitle omits the second
 * line. The trailing icon and the whole-row tap handler are always present.
 */
fun ViewContainer<*, *>.ActionRow(title: String, subtitle: String, glyph: String = "", onTap: () -> Unit) {
    View {
        // The accessibility text always joins title and subtitle, even when the subtitle is blank
        // and hidden.
        attr { flexDirectionRow(); alignItemsCenter(); padding(13f, 16f, 13f, 12f); accessibility("${title}，${subtitle}") }
        if (glyph.isNotBlank()) {
            GlyphIcon(glyph)
            View { attr { width(11f) } }
        }
        View {
            attr { flex(1f); flexDirectionColumn() }
            Text { attr { text(title); fontSize(14f); fontWeightMedium(); color(MiliColors.text()) } }
            if (subtitle.isNotBlank()) {
                Text {
                    // Long subtitles are capped at two lines, at a 15 line height.
                    attr { text(subtitle); fontSize(12f); color(MiliColors.text3()); marginTop(3f); lines(2); lineHeight(15f) }
                }
            }
        }
        Text {
            attr { text(Icons.FORWARD); fontFamily(Icons.ICON_FONT); fontSize(22f); color(MiliColors.text3()); marginLeft(8f) }
        }
        event { click { onTap() } }
    }
}
