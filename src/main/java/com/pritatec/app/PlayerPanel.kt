/*
 * Builds the music player's interface as view-builder extensions on ViewContainer. There are three
 * parts: a mini bar, a full-screen player that switches between portrait and wide layouts, and a
 * bottom queue drawer. None of the builders keeps state of its own. Each one reads playback,
 * lyric, queue and download state from the MiliPage passed as ctx, and each tap calls back into
 * ctx methods or flips ctx flags such as showQueue and scrubbing. Sizes come from ctx.pagerData's
 * page size, with fixed fallbacks while that size is not yet positive. The drawer uses zIndex 40
 * and the full player 30, so the queue opens on top of the player.
 */
package com.pritatec.app

import com.pritatec.app.data.LyricLine
import com.pritatec.app.ui.Cover
import com.pritatec.app.ui.Icons
import com.pritatec.app.ui.MiliColors
import com.pritatec.app.ui.PillButton
import com.pritatec.app.ui.SourceBadge
import com.pritatec.app.ui.StatusBanner
import com.pritatec.app.ui.formatMs
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.velseif
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.List
import com.tencent.kuikly.core.views.Slider
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/* ─── 底部 Mini 播放器 ─── */

internal fun ViewContainer<*, *>.MiniPlayer(ctx: MiliPage) {
    // The outer View stays in the tree while vif adds or removes the bar as currentSong becomes
    // non-null or null. vbind keyed on the song key rebuilds the inner content whenever the track
    // changes. That matters because s is captured once per rebuild: the title, artist, cover and
    // badge built from s refresh only through that rebuild. The attr blocks that read ctx
    // directly, such as progress and the play icon, update on their own.
    View {
        vif({ ctx.currentSong != null }) {
            vbind({ ctx.currentSong?.key }) {
                val s = ctx.currentSong
                View {
                    attr {
                        height(68f)
                        flexDirectionColumn()
                        backgroundColor(MiliColors.elevated())
                        border(Border(0.5f, BorderStyle.SOLID, MiliColors.border()))
                        // The screen-reader label joins the song name and artist from s. orEmpty
                        // keeps a missing value from printing as the word null.
                        accessibility("打开播放页，${s?.displayName.orEmpty()}，${s?.displayArtist.orEmpty()}")
                    }
                    // 顶部进度细条
                    View {
                        attr {
                            height(2f)
                            backgroundColor(MiliColors.elevated2())
                        }
                        View {
                            attr {
                                // The fill width is measured against the whole page width, or 390
                                // when the page width is not yet known, not against this bar's own
                                // width. Example: positionMs 30000 and durationMs 120000 give r =
                                // 0.25, so the fill is 97.5 wide on a 390 page.
                                val sw = if (ctx.pagerData.pageViewWidth > 0) ctx.pagerData.pageViewWidth else 390f
                                // A zero or negative duration gives a ratio of 0, which avoids
                                // dividing by zero. coerceIn keeps a position past the duration
                                // from drawing a fill wider than the page.
                                val r = if (ctx.durationMs > 0) {
                                    (ctx.positionMs.toFloat() / ctx.durationMs).coerceIn(0f, 1f)
                                } else {
                                    0f
                                }
                                height(2f)
                                width((sw * r).coerceAtLeast(0f))
                                backgroundColor(MiliColors.accent())
                            }
                        }
                    }
                    View {
                        attr {
                            flex(1f)
                            flexDirectionRow()
                            alignItemsCenter()
                            padding(left = 12f, right = 6f)
                        }
                        // The cover is drawn only when a song was captured at build time. The
                        // surrounding vif already requires a current song, so this guard only
                        // matters if currentSong changes between checks.
                        if (s != null) {
                            Cover(s.cover, 46f, s.source, 10f)
                        }
                        View {
                            attr { flex(1f); marginLeft(11f); flexDirectionColumn() }
                            Text {
                                attr {
                                    text(s?.displayName ?: "")
                                    fontSize(14.5f)
                                    fontWeightMedium()
                                    color(MiliColors.text())
                                    lines(1)
                                    textOverFlowTail()
                                }
                            }
                            View {
                                attr { flexDirectionRow(); alignItemsCenter(); marginTop(3f) }
                                Text {
                                    attr {
                                        text(s?.displayArtist ?: "")
                                        fontSize(12f)
                                        color(MiliColors.text2())
                                        lines(1)
                                        textOverFlowTail()
                                        // The artist text is capped at 150 wide so that a long
                                        // artist name cannot push the source badge off the row.
                                        maxWidth(150f)
                                    }
                                }
                                // The spacer and badge are added only when the song has a
                                // non-blank source, so a song without a source shows no empty
                                // badge.
                                if (s != null && s.source.isNotBlank()) {
                                    View { attr { marginLeft(7f) } }
                                    SourceBadge(s.source)
                                }
                            }
                        }
                        // 控制：播放/暂停 + 下一首 + 播放列表
                        View {
                            attr {
                                width(38f)
                                height(38f)
                                borderRadius(19f)
                                backgroundColor(MiliColors.accent())
                                allCenter()
                                marginLeft(4f)
                                // The label and the glyph below both follow ctx.playing, so the
                                // button announces the action a tap will take, not the current
                                // state.
                                accessibility(if (ctx.playing) "暂停" else "播放")
                            }
                            Text {
                                attr {
                                    text(if (ctx.playing) Icons.PAUSE else Icons.PLAY)
                                    fontFamily(Icons.ICON_FONT)
                                    fontSize(19f)
                                    color(Color(0xFFFFFFFFL))
                                }
                            }
                            event { click { ctx.togglePlay() } }
                        }
                        Text {
                            attr {
                                text(Icons.NEXT)
                                fontFamily(Icons.ICON_FONT)
                                fontSize(25f)
                                color(MiliColors.text2())
                                width(40f); height(44f); lineHeight(44f)
                                textAlignCenter()
                                accessibility("下一首")
                            }
                            // Skipping goes straight to ctx.audio.next() instead of through a
                            // MiliPage wrapper. The mini bar therefore relies on ctx state
                            // refreshing from the audio layer.
                            event { click { ctx.audio.next() } }
                        }
                        Text {
                            attr {
                                text(Icons.QUEUE)
                                fontFamily(Icons.ICON_FONT)
                                fontSize(21f)
                                color(MiliColors.text3())
                                width(40f); height(44f); lineHeight(44f)
                                textAlignCenter()
                                accessibility("打开播放队列")
                            }
                            event { click { ctx.openQueue() } }
                        }
                    }
                    // A tap anywhere else on the bar opens the full player and also hides the
                    // queue drawer. Hiding it means the drawer is not left open after the player
                    // appears.
                    event { click { ctx.openPlayer(); ctx.showQueue = false } }
                }
            }
        }
    }
}

/* ─── 全屏播放页 ─── */

internal fun ViewContainer<*, *>.ModeButton(
    label: String,
    glyph: () -> String,
    active: () -> Boolean,
    size: Float = 44f,
    onTap: () -> Unit,
) {
    // The glyph and active state are lambdas, not values, so this attr block re-reads them each
    // time it re-evaluates and the icon follows later state changes. size sets the width, height
    // and lineHeight together, which keeps the single-line glyph vertically centred in a square
    // tap target, 44 by default.
    Text {
        attr {
            text(glyph())
            fontFamily(Icons.ICON_FONT)
            fontSize(20f)
            fontWeightBold()
            color(if (active()) MiliColors.accent() else MiliColors.text3())
            width(size)
            height(size)
            textAlignCenter()
            lineHeight(size)
            accessibility(label)
        }
        event { click { onTap() } }
    }
}

/**
 * Picks the player layout from the page size. The layout is wide when width exceeds height by more
 * than 5%. Example: 853×393 is wide, and the cover is 393×0.34 = 133.6, inside the 92–180 clamp.
 * Portrait layouts take the smallest of four caps: the width minus 220, a flat 180, the height
 * minus 560 reserved for the header, lyrics and controls, and 120 in car mode or 180 otherwise.
 * The cover never drops below 88.
 */
internal fun computePlayerMetrics(width: Float, height: Float, carMode: Boolean): PlayerMetrics {
    val wide = width > height * 1.05f
    if (wide) {
        val cover = (height * 0.34f).coerceIn(92f, 180f)
        return PlayerMetrics(wide = true, coverSize = cover, lyricLineHeight = 46f, lyricFontSize = 17f)
    }
    val reservedAbove = 560f
    // Both bounds are floored at 88 before the minimum is taken. Example: a 360×600 page gives 40
    // from height, raised to 88, and 140 from width, so the cover is 88. Example: 390×844 gives
    // min(170, 180, 284, 180) = 170.
    val maxFromHeight = (height - reservedAbove).coerceAtLeast(88f)
    val maxFromWidth = (width - 220f).coerceAtLeast(88f)
    val cover = minOf(
        maxFromWidth,
        180f,
        maxFromHeight,
        if (carMode) 120f else 180f,
    ).coerceAtLeast(88f)
    // Car mode also uses taller lyric rows and a larger font, 42 and 16. The normal portrait row
    // height comes from LYRIC_LINE_HEIGHT.
    return PlayerMetrics(
        wide = false,
        coverSize = cover,
        lyricLineHeight = if (carMode) 42f else LYRIC_LINE_HEIGHT,
        lyricFontSize = if (carMode) 16f else 15f,
    )
}

/**
 * Recomputed on every read rather than cached. Callers inside reactive blocks therefore see a new
 * page size or car-mode flag the next time they run. A non-positive page width or height falls
 * back to 390 or 844.
 */
internal val MiliPage.playerMetrics: PlayerMetrics
    get() {
        val width = if (pagerData.pageViewWidth > 0) pagerData.pageViewWidth else 390f
        val height = if (pagerData.pageViewHeight > 0) pagerData.pageViewHeight else 844f
        return computePlayerMetrics(width, height, platform.isCarMode)
    }

/**
 * The metrics are read once when the row is built, so an existing row keeps its height and font
 * size until the list rebuilds it. The highlight colours live in attr blocks and follow
 * ctx.lyricIndex as it moves. The row index must match lyricIndex's indexing into ctx.lyricLines
 * for the correct line to be highlighted.
 */
internal fun ViewContainer<*, *>.LyricLineRow(ctx: MiliPage, line: LyricLine, index: Int) {
    val metrics = ctx.playerMetrics
    View {
        attr {
            height(metrics.lyricLineHeight)
            allCenter()
            padding(left = 24f, right = 24f)
        }
        Text {
            attr {
                text(line.text)
                fontSize(metrics.lyricFontSize)
                fontWeightBold()
                color(if (index == ctx.lyricIndex) MiliColors.accent() else MiliColors.text2())
                textAlignCenter()
                lines(1)
                textOverFlowTail()
            }
        }
        // The translation line appears only when translations are switched on and this line has a
        // non-blank translation. Lines without one keep the single-text layout inside the same
        // fixed row height.
        vif({ ctx.lyricTranslation && line.translation.isNotBlank() }) {
            Text {
                attr {
                    text(line.translation)
                    fontSize(12f)
                    // The active line's translation is one step brighter, text2 instead of text3,
                    // matching how its main text switches to the accent colour.
                    color(if (index == ctx.lyricIndex) MiliColors.text2() else MiliColors.text3())
                    textAlignCenter()
                    marginTop(3f)
                    lines(1)
                    textOverFlowTail()
                }
            }
        }
        // Tapping a lyric seeks playback to that line's start time through ctx.seekToLine.
        event { click { ctx.seekToLine(line.startMs) } }
    }
}

/**
 * Shown instead of the lyric list when ctx.isInstrumentalLyric() is true. It is a static, centred
 * two-line message that fills the remaining height. ctx is taken for a uniform signature but is
 * not read.
 */
internal fun ViewContainer<*, *>.InstrumentalLyrics(ctx: MiliPage) {
    View {
        attr {
            flex(1f)
            allCenter()
            padding(left = 32f, bottom = 20f, right = 32f)
        }
        Text {
            attr {
                text("纯音乐，请欣赏")
                fontSize(16f)
                fontWeightMedium()
                color(MiliColors.text2())
                textAlignCenter()
            }
        }
        Text {
            attr {
                text("这首歌没有歌词，专注于旋律")
                fontSize(12f)
                color(MiliColors.text3())
                textAlignCenter()
                marginTop(8f)
            }
        }
    }
}

/**
 * Fills the lyric area when loading finished with no lines. The second line shows ctx.lyricError
 * when it is not blank and a default message otherwise, clipped to two lines.
 */
internal fun ViewContainer<*, *>.LyricsEmpty(ctx: MiliPage) {
    View {
        attr {
            flex(1f)
            allCenter()
            padding(left = 32f, bottom = 20f, right = 32f)
        }
        Text {
            attr {
                text("暂无歌词")
                fontSize(15f)
                fontWeightMedium()
                color(MiliColors.text2())
                textAlignCenter()
            }
        }
        Text {
            attr {
                text(ctx.lyricError.ifBlank { "这个音源暂时没有返回歌词" })
                fontSize(12f)
                color(MiliColors.text3())
                textAlignCenter()
                marginTop(8f)
                lines(2)
                textOverFlowTail()
            }
        }
        View { attr { marginTop(14f) } }
        // The reload button calls ctx.loadLyric for the current song. It does nothing when no song
        // is set.
        PillButton("重新加载", { ctx.currentSong?.let { ctx.loadLyric(it) } }, true)
    }
}

/**
 * The branches are checked in order, so the instrumental case wins even while lyrics are loading
 * or the list is empty. The loading indicator comes next, then the empty state, and only then the
 * scrolling list. When a different branch becomes active, the framework rebuilds that subtree.
 */
internal fun ViewContainer<*, *>.LyricsPanel(ctx: MiliPage) {
    View {
        attr { flex(1f) }
        vif({ ctx.isInstrumentalLyric() }) {
            InstrumentalLyrics(ctx)
        }
        velseif({ ctx.lyricLoading }) {
            LoadingBlock("正在加载歌词…")
        }
        velseif({ ctx.lyricLines.isEmpty() }) {
            LyricsEmpty(ctx)
        }
        velse {
            List {
                // Stores the list view on ctx.lyricListRef. The reference is set again each time
                // the list branch is rebuilt.
                ref(this) { ctx.lyricListRef = it }
                attr { flex(1f) }
                // vforIndex passes each line's index into LyricLineRow, so the index matches
                // ctx.lyricIndex for highlighting.
                vforIndex({ ctx.lyricLines }) { line, idx, _ ->
                    LyricLineRow(ctx, line, idx)
                }
            }
        }
    }
}

/* ─── 封面、信息和控制条 ─── */

internal fun ViewContainer<*, *>.PlayerHeader(ctx: MiliPage) {
    // The top bar of the full player. The left icon calls closePlayer, the right icon opens the
    // queue drawer, and a flex centre holds the caption. The side icons are 44 wide and set
    // lineHeight equal to the 52 bar height so their glyphs sit centred.
    View {
        attr {
            height(52f)
            flexDirectionRow()
            alignItemsCenter()
            padding(left = 8f, right = 8f)
        }
        Text {
            attr {
                text(Icons.COLLAPSE)
                fontFamily(Icons.ICON_FONT)
                fontSize(26f)
                color(MiliColors.text())
                width(44f); height(52f); textAlignCenter(); lineHeight(52f)
                accessibility("关闭播放页")
            }
            event { click { ctx.closePlayer() } }
        }
        View {
            attr { flex(1f); allCenter() }
            Text {
                attr { text("正在播放"); fontSize(12f); color(MiliColors.text2()); textAlignCenter() }
            }
        }
        Text {
            attr {
                text(Icons.MENU)
                fontFamily(Icons.ICON_FONT)
                fontSize(20f)
                color(MiliColors.text())
                width(44f); height(52f); textAlignCenter(); lineHeight(52f)
                accessibility("打开播放队列")
            }
            event { click { ctx.openQueue() } }
        }
    }
}

/**
 * Rebuilds when the current song's key changes, replacing the cover and the text. maxWidth is the
 * caller's available width for the title, floored at 120. A coverSize below 130 switches the title
 * to the smaller 18 font, which in practice matches the wide layout and the smaller portrait
 * covers.
 */
@Suppress("FunctionName")
internal fun ViewContainer<*, *>.PlayerCoverAndTitle(
    ctx: MiliPage,
    coverSize: Float,
    maxWidth: Float,
) {
    vbind({ ctx.currentSong?.key }) {
        View {
            attr {
                allCenter()
                padding(top = 6f)
                accessibility("专辑封面")
            }
            // A missing song passes empty strings for the cover and source instead of null.
            Cover(
                ctx.currentSong?.cover ?: "",
                coverSize,
                ctx.currentSong?.source ?: "",
                18f,
            )
        }
        View {
            attr {
                padding(left = 16f, top = 10f, right = 16f)
                flexDirectionColumn()
            }
            Text {
                attr {
                    text(ctx.currentSong?.displayName ?: "")
                    fontSize(if (coverSize < 130f) 18f else 21f)
                    fontWeightBold()
                    color(MiliColors.text())
                    textAlignCenter()
                    width(maxWidth.coerceAtLeast(120f))
                    lines(1)
                    textOverFlowTail()
                }
            }
            View {
                attr { flexDirectionRow(); alignItemsCenter(); justifyContentCenter(); marginTop(5f) }
                Text {
                    attr {
                        text(ctx.currentSong?.displayArtist ?: "")
                        fontSize(12f)
                        color(MiliColors.text2())
                        lines(1)
                        textOverFlowTail()
                    }
                }
                View { attr { marginLeft(8f) } }
                SourceBadge(ctx.currentSong?.source ?: "")
            }
        }
    }
}

/**
 * While the user drags, ctx.scrubbing is true and both the slider and the elapsed label use
 * ctx.scrubRatio, so the playing position does not pull the thumb back mid-drag. Releasing seeks
 * to the final ratio first and clears the flag afterwards. Outside a drag, the progress is
 * position over duration, clamped to 0–1, and falls back to 0 when the duration is unknown.
 */
@Suppress("FunctionName")
internal fun ViewContainer<*, *>.PlayerProgress(ctx: MiliPage, sliderWidth: Float) {
    Slider {
        attr {
            width(sliderWidth.coerceAtLeast(120f))
            height(40f)
            accessibility("播放进度")
            currentProgress(
                if (ctx.scrubbing) {
                    ctx.scrubRatio
                } else if (ctx.durationMs > 0) {
                    (ctx.positionMs.toFloat() / ctx.durationMs).coerceIn(0f, 1f)
                } else {
                    0f
                }
            )
            progressColor(MiliColors.accent())
            trackColor(MiliColors.elevated2())
            thumbColor(MiliColors.accent())
            trackThickness(3f)
        }
        event {
            beginDragSlider { ctx.scrubbing = true }
            progressDidChanged { r -> ctx.scrubRatio = r }
            endDragSlider { ctx.seekToRatio(ctx.scrubRatio); ctx.scrubbing = false }
        }
    }
    View {
        attr { flexDirectionRow(); justifyContentSpaceBetween(); marginTop(1f) }
        Text {
            attr {
                // During a drag the elapsed label previews the target time. Example: scrubRatio
                // 0.5 with durationMs 200000 passes 100000 to formatMs.
                text(formatMs(if (ctx.scrubbing) (ctx.scrubRatio * ctx.durationMs).toLong() else ctx.positionMs))
                fontSize(12f)
                color(MiliColors.text3())
            }
        }
        Text { attr { text(formatMs(ctx.durationMs)); fontSize(12f); color(MiliColors.text3()) } }
    }
}

/**
 * The compact variant is used in the wide layout and shrinks the side buttons from 48 to 44 and
 * the play button from 68 to 56. It also tightens the top margin and adds small side padding.
 * borderRadius is half of each size, which makes the buttons circular.
 */
@Suppress("FunctionName")
internal fun ViewContainer<*, *>.PlayerTransport(ctx: MiliPage, compact: Boolean) {
    val sideSize = if (compact) 44f else 48f
    val playSize = if (compact) 56f else 68f
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            justifyContentSpaceBetween()
            marginTop(if (compact) 6f else 12f)
            padding(
                left = if (compact) 6f else 0f,
                right = if (compact) 6f else 0f,
            )
        }
        View {
            attr {
                width(sideSize); height(sideSize); borderRadius(sideSize / 2f)
                backgroundColor(MiliColors.elevated2()); allCenter()
                accessibility("上一首")
            }
            Text {
                attr {
                    text(Icons.PREV)
                    fontFamily(Icons.ICON_FONT)
                    fontSize(18f)
                    fontWeightBold()
                    color(MiliColors.text())
                }
            }
            // Previous and next call ctx.audio directly, while play/pause goes through
            // ctx.togglePlay.
            event { click { ctx.audio.previous() } }
        }
        View {
            attr {
                width(playSize)
                height(playSize)
                borderRadius(playSize / 2f)
                backgroundColor(MiliColors.accent())
                allCenter()
                accessibility(if (ctx.playing) "暂停" else "播放")
            }
            Text {
                attr {
                    text(if (ctx.playing) Icons.PAUSE else Icons.PLAY)
                    fontFamily(Icons.ICON_FONT)
                    fontSize(if (compact) 21f else 24f)
                    color(Color(0xFFFFFFFFL))
                }
            }
            event { click { ctx.togglePlay() } }
        }
        View {
            attr {
                width(sideSize); height(sideSize); borderRadius(sideSize / 2f)
                backgroundColor(MiliColors.elevated2()); allCenter()
                accessibility("下一首")
            }
            Text {
                attr {
                    text(Icons.NEXT)
                    fontFamily(Icons.ICON_FONT)
                    fontSize(18f)
                    fontWeightBold()
                    color(MiliColors.text())
                }
            }
            event { click { ctx.audio.next() } }
        }
    }
}

/**
 * Shows the download icon when idle. While the current song is the one downloading, it shows
 * ctx.downloadProgress as a percentage, or an ellipsis until progress goes above 0. The icon font
 * is applied only to the glyph, so the percentage text uses the normal font.
 */
@Suppress("FunctionName")
internal fun ViewContainer<*, *>.DownloadModeButton(ctx: MiliPage, compact: Boolean) {
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            height(44f)
            padding(
                left = if (compact) 11f else 14f,
                right = if (compact) 11f else 14f,
            )
            borderRadius(20f)
            backgroundColor(MiliColors.elevated2())
            accessibility("下载当前歌曲")
        }
        Text {
            attr {
                val downloading = ctx.downloadingKey == ctx.currentSong?.key
                val content = if (downloading) {
                    if (ctx.downloadProgress > 0) "${ctx.downloadProgress}%" else "…"
                } else {
                    Icons.DOWNLOAD
                }
                text(content)
                if (!downloading) fontFamily(Icons.ICON_FONT)
                fontSize(if (downloading) 12f else 18f)
                fontWeightBold()
                color(if (downloading) MiliColors.text3() else MiliColors.text2())
            }
        }
        event {
            click {
                // Taps are ignored while this same song is already downloading, so a second tap
                // cannot start a duplicate download. A different song can still start one.
                if (ctx.downloadingKey != ctx.currentSong?.key) {
                    ctx.currentSong?.let { ctx.download(it) }
                }
            }
        }
    }
}

/**
 * A centred row of mode toggles: shuffle, repeat, favourite and, for non-local songs, download.
 * Each is separated by gap, which is 8 in compact mode and 18 otherwise.
 */
@Suppress("FunctionName")
internal fun ViewContainer<*, *>.PlayerModes(ctx: MiliPage, compact: Boolean) {
    val gap = if (compact) 8f else 18f
    View {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            justifyContentCenter()
            marginTop(if (compact) 2f else 8f)
            height(44f)
        }
        ModeButton("随机播放", { Icons.SHUFFLE }, { ctx.shuffle }) { ctx.toggleShuffle() }
        View { attr { width(gap) } }
        // repeatMode 0 shows the plain repeat glyph unhighlighted. Any positive value highlights
        // it, and 2 swaps to the repeat-one glyph. Example: 1 gives a highlighted repeat icon, and
        // 2 gives a highlighted repeat-one icon. cycleRepeat decides how the mode advances.
        ModeButton(
            "循环模式",
            { if (ctx.repeatMode == 2) Icons.REPEAT_ONE else Icons.REPEAT },
            { ctx.repeatMode > 0 },
        ) { ctx.cycleRepeat() }
        View { attr { width(gap) } }
        // Both the glyph and the highlight call ctx.isFavorite on the current song, so they always
        // agree. The tap passes the possibly null current song to toggleFavorite.
        ModeButton(
            "收藏",
            { if (ctx.isFavorite(ctx.currentSong)) Icons.HEART else Icons.HEART_EMPTY },
            { ctx.isFavorite(ctx.currentSong) },
        ) { ctx.toggleFavorite(ctx.currentSong) }
        // Songs whose source is exactly "local" get no download button and no spacer before it. A
        // null song has a null source, which is not equal to "local", so the button still shows.
        vif({ ctx.currentSong?.source != "local" }) {
            View { attr { width(gap) } }
            DownloadModeButton(ctx, compact)
        }
    }
}

/**
 * A full-page layer at zIndex 30 that sits above the main content and below the queue drawer at
 * 40. vbind on playerMetrics.wide rebuilds the content only when the page crosses the
 * wide/portrait threshold, not on every size change.
 */
internal fun ViewContainer<*, *>.FullPlayer(ctx: MiliPage) {
    View {
        attr {
            absolutePosition(top = 0f, right = 0f, bottom = 0f, left = 0f)
            backgroundColor(MiliColors.bg())
            backgroundLinearGradient(
                Direction.TO_BOTTOM, ColorStop(MiliColors.bg(), 0f), ColorStop(Color(0xFF171F36L), 1f),
            )
            flexDirectionColumn()
            accessibility("播放页")
            zIndex(30)
        }
        event { click { /* 拦截穿透 */ } }

        vbind({ ctx.playerMetrics.wide }) {
            if (ctx.playerMetrics.wide) {
                WidePlayerContent(ctx)
            } else {
                PortraitPlayerContent(ctx)
            }
        }
    }
}

/**
 * Portrait stacks the header, cover and title, a flexible lyric area, an optional error banner,
 * and the bottom controls. The lyric area takes whatever height is left between them. The slider
 * width is the page width minus 48, matching the 24 padding on each side of the controls column.
 */
private fun ViewContainer<*, *>.PortraitPlayerContent(ctx: MiliPage) {
    val metrics = ctx.playerMetrics
    val width = if (ctx.pagerData.pageViewWidth > 0) ctx.pagerData.pageViewWidth else 390f
    PlayerHeader(ctx)
    // The title may use the page width minus 56, which leaves room for the title block's 16 side
    // padding plus a margin.
    PlayerCoverAndTitle(ctx, metrics.coverSize, width - 56f)
    View {
        attr { flex(1f); marginTop(4f) }
        LyricsPanel(ctx)
    }
    vif({ ctx.playerError.isNotBlank() }) {
        StatusBanner(ctx.playerError, true)
    }
    View {
        attr { padding(left = 24f, bottom = 16f, right = 24f); flexDirectionColumn() }
        PlayerProgress(ctx, width - 48f)
        PlayerTransport(ctx, false)
        PlayerModes(ctx, false)
    }
}

/**
 * The wide layout splits into a left column for the cover, title, progress and transport, and a
 * right column for lyrics and mode toggles. The left column is 38% of the width clamped to
 * 250–420. Example: 853 × 0.38 = 324.1. A page 1200 wide caps it at 420. The 853 fallback width is
 * used only while the page width is not yet positive.
 */
private fun ViewContainer<*, *>.WidePlayerContent(ctx: MiliPage) {
    val metrics = ctx.playerMetrics
    val width = if (ctx.pagerData.pageViewWidth > 0) ctx.pagerData.pageViewWidth else 853f
    val leftWidth = (width * 0.38f).coerceIn(250f, 420f)
    PlayerHeader(ctx)
    vif({ ctx.playerError.isNotBlank() }) {
        StatusBanner(ctx.playerError, true)
    }
    View {
        attr { flex(1f); flexDirectionRow() }
        View {
            attr {
                width(leftWidth)
                flexDirectionColumn()
                padding(top = 2f, left = 12f, bottom = 8f, right = 4f)
            }
            PlayerCoverAndTitle(ctx, metrics.coverSize, leftWidth - 56f)
            // This flex spacer pushes the progress slider and transport buttons to the bottom of
            // the left column, whatever the cover size.
            View { attr { flex(1f) } }
            View {
                attr { padding(left = 10f, right = 10f); flexDirectionColumn() }
                PlayerProgress(ctx, leftWidth - 40f)
            }
            PlayerTransport(ctx, true)
        }
        View {
            attr {
                flex(1f)
                flexDirectionColumn()
                padding(top = 2f, left = 8f, bottom = 8f, right = 16f)
            }
            LyricsPanel(ctx)
            // The mode toggles sit under the lyrics in wide mode, because the left column has no
            // room below the transport.
            PlayerModes(ctx, true)
        }
    }
}

/* ─── 播放列表底部抽屉 ─── */

internal fun ViewContainer<*, *>.QueueOverlay(ctx: MiliPage) {
    // A full-page overlay at zIndex 40, above the full player. The top area is a dimmed backdrop
    // that closes the drawer when tapped. The drawer is 78% of the page height, or 620 before the
    // height is known, and is pinned to the bottom.
    View {
        attr {
            absolutePosition(top = 0f, right = 0f, bottom = 0f, left = 0f)
            zIndex(40)
        }
        View {
            attr { flex(1f); backgroundColor(Color(0x99000000L)) }
            event { click { ctx.showQueue = false } }
        }
        View {
            attr {
                height(if (ctx.pagerData.pageViewHeight > 0) ctx.pagerData.pageViewHeight * 0.78f else 620f)
                absolutePosition(left = 0f, right = 0f, bottom = 0f)
                backgroundColor(MiliColors.elevated())
                border(Border(0.5f, BorderStyle.SOLID, MiliColors.border()))
                flexDirectionColumn()
            }
            View {
                attr {
                    height(50f); flexDirectionRow(); alignItemsCenter(); padding(left = 16f, right = 10f)
                }
                Text {
                    attr {
                        text("播放队列")
                        fontSize(16f)
                        fontWeightBold()
                        color(MiliColors.text())
                    }
                }
                Text {
                    attr {
                        // The count is re-read from ctx.queue.size whenever the queue changes.
                        text(" ${ctx.queue.size} 首")
                        fontSize(12f)
                        color(MiliColors.text3())
                    }
                }
                View { attr { flex(1f) } }
                // The locate action appears only when some item is current, that is when
                // currentIndex is not negative. scrollQueueToCurrent presumably uses the
                // queueListRef captured below.
                vif({ ctx.currentIndex >= 0 }) {
                    Text {
                        attr {
                            text("定位")
                            fontSize(12f)
                            color(MiliColors.accent())
                            width(44f)
                            height(44f)
                            lineHeight(44f)
                            textAlignCenter()
                            accessibility("定位到当前播放")
                        }
                        event { click { ctx.scrollQueueToCurrent() } }
                    }
                }
                // The clear action is hidden for an empty queue.
                vif({ ctx.queue.isNotEmpty() }) {
                    Text {
                        attr {
                            text("清空")
                            fontSize(12f)
                            color(MiliColors.text3())
                            width(44f)
                            height(44f)
                            lineHeight(44f)
                            textAlignCenter()
                        }
                        event { click { ctx.clearQueue() } }
                    }
                }
                Text {
                    attr {
                        text(Icons.CLOSE)
                        fontFamily(Icons.ICON_FONT)
                        fontSize(22f)
                        color(MiliColors.text2())
                        width(36f)
                        height(44f)
                        lineHeight(44f)
                        textAlignCenter()
                    }
                    event { click { ctx.showQueue = false } }
                }
            }
            List {
                ref(this) { ctx.queueListRef = it }
                attr { flex(1f) }
                // Each row is compared with ctx.currentIndex by list position. Index-based
                // callbacks such as removeFromQueue(idx) and playQueueIndex(idx) therefore depend
                // on the row index matching the queue order.
                vforIndex({ ctx.queue }) { item, idx, _ ->
                    View {
                        attr {
                            flexDirectionRow(); alignItemsCenter()
                            padding(top = 7f, right = 16f, bottom = 7f, left = 16f)
                            backgroundColor(if (idx == ctx.currentIndex) Color(MiliColors.ACCENT_SOFT.toLong()) else Color(0x00000000L))
                        }
                        Text {
                            attr {
                                // The current row shows the now-playing glyph in the icon font at
                                // 15. Other rows show their 1-based position, so index 0 displays
                                // 1.
                                text(if (idx == ctx.currentIndex) Icons.NOW_PLAYING else (idx + 1).toString())
                                if (idx == ctx.currentIndex) fontFamily(Icons.ICON_FONT)
                                fontSize(if (idx == ctx.currentIndex) 15f else 11f)
                                fontWeightBold()
                                color(if (idx == ctx.currentIndex) MiliColors.accent() else MiliColors.text3())
                                width(26f)
                                textAlignCenter()
                            }
                        }
                        Cover(item.song.cover, 38f, item.song.source, 7f)
                        View {
                            attr { flex(1f); marginLeft(10f) }
                            Text {
                                attr {
                                    text(item.song.displayName)
                                    fontSize(13f)
                                    fontWeightMedium()
                                    color(if (idx == ctx.currentIndex) MiliColors.accent() else MiliColors.text())
                                    lines(1)
                                    textOverFlowTail()
                                }
                            }
                            Text {
                                attr {
                                    text(item.song.displayArtist)
                                    fontSize(12f)
                                    color(MiliColors.text3())
                                    marginTop(2f)
                                    lines(1)
                                    textOverFlowTail()
                                }
                            }
                        }
                        Text {
                            attr { text(item.song.durationLabel); fontSize(12f); color(MiliColors.text3()) }
                        }
                        Text {
                            attr {
                                text(Icons.CLOSE)
                                fontFamily(Icons.ICON_FONT)
                                fontSize(16f)
                                color(MiliColors.text3())
                                marginLeft(12f)
                                width(26f)
                                textAlignCenter()
                            }
                            // Removes the item at this row's index from the queue.
                            event { click { ctx.removeFromQueue(idx) } }
                        }
                        // Tapping a row plays that queue index, closes the drawer and opens the
                        // full player. Closing first means the drawer does not stay layered over
                        // the player.
                        event { click { ctx.playQueueIndex(idx); ctx.showQueue = false; ctx.openPlayer() } }
                    }
                }
            }
        }
    }
}
