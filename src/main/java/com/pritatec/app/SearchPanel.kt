/*
 * Builds the Kuikly screens for the charts tab, the chart detail overlay and the search tab, and
 * every one of them reads and writes state on the shared MiliPage passed as ctx. On the charts
 * side, TopListTab shows the loading and error states, then SourceChips and one ChartCard per
 * chart row. Picking a chip calls ctx.loadCharts(index), and tapping a card calls ctx.openTopList,
 * which feeds the TopListDetail overlay. SearchTab edits ctx.query and submits through
 * ctx.submitSearch. It shows IdleSearch until a search has run, then one SearchResultRow per entry
 * of ctx.searchRows. Every song tap calls ctx.playSongs(list, index) and then ctx.openPlayer().
 */
package com.pritatec.app

import com.pritatec.app.ui.EmptyState
import com.pritatec.app.ui.Icons
import com.pritatec.app.ui.MiliColors
import com.pritatec.app.ui.PillButton
import com.pritatec.app.ui.SectionHeader
import com.pritatec.app.ui.SongRow
import com.pritatec.app.ui.SourceBadge
import com.pritatec.app.ui.StatusBanner
import com.pritatec.app.ui.Cover
import com.pritatec.app.ui.formatCount
import com.pritatec.app.ui.sourceVisual
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.velseif
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.List
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * The state checks run in a fixed order: loading first, then the full-page error, then content.
 * The full-page error only replaces the chips when topError is set and no sources came back; with
 * partial data the error shows as a retry banner above the chips.
 */
fun ViewContainer<*,*>.TopListTab(ctx: MiliPage) {
    View { attr { flex(1f); flexDirectionColumn() }
        PageHeader("榜单", "6 个音源的真实榜单，按源分组")
        vif({ ctx.notice.isNotBlank() }) { StatusBanner(ctx.notice) }
        vif({ ctx.topLoading }) { LoadingBlock("正在读取榜单目录…") }
        velseif({ ctx.topError.isNotBlank() && ctx.topSources.isEmpty() }) {
            EmptyState("榜单不可用", ctx.topError, "重试") { ctx.loadTopLists() }
        }
        velse {
            SourceChips(ctx)
            vif({ ctx.topError.isNotBlank() }) {
                StatusBanner(ctx.topError, true) { ctx.loadTopLists() }
            }
            vif({ ctx.chartRows.isEmpty() }) {
                // The subtitle depends on the error. With topError set it suggests switching
                // source, otherwise it says upstream returned nothing.
                EmptyState("这个音源没有可展示的榜单", if (ctx.topError.isNotBlank()) "换个音源，或稍后重试" else "上游暂时没有返回榜单")
            }
            velse {
                List {
                    attr { flex(1f); showScrollerIndicator(false) }
                    vforIndex({ ctx.chartRows }) { chart, _, _ ->
                        ChartCard(ctx, chart)
                    }
                }
            }
        }
    }
}

/**
 * Draws a horizontal strip of source chips, one per entry of ctx.topSources, and the chip index is
 * the value passed to loadCharts.
 */
fun ViewContainer<*,*>.SourceChips(ctx: MiliPage) {
    List {
        attr { height(44f); flexDirectionRow(); showScrollerIndicator(false) }
        vforIndex({ ctx.topSources }) { source, i, _ ->
            View {
                attr {
                    flexDirectionRow(); alignItemsCenter()
                    padding(top = 8f, bottom = 8f, left = 13f, right = 15f)
                    accessibility("按音源筛选：${source.sourceName}")
                    // Only the outer chips get the 16f screen inset, and chips in between are 6f
                    // apart. With three sources the left margins are 16, 6, 6 and only index 2
                    // gets a right margin of 16.
                    margin(left = if (i == 0) 16f else 6f, right = if (i == ctx.topSources.lastIndex) 16f else 0f)
                    borderRadius(16f)
                    // The selected chip, where ctx.topSourceIndex equals its index, is filled with
                    // the accent colour and has no border. The others get the elevated background
                    // plus a 0.5f border.
                    backgroundColor(if (ctx.topSourceIndex == i) MiliColors.accent() else MiliColors.elevated())
                    if (ctx.topSourceIndex != i) border(Border(0.5f, BorderStyle.SOLID, MiliColors.border()))
                }
                Text {
                    attr { text(sourceVisual(source.source).short); fontSize(12f); fontWeightBold(); color(if (ctx.topSourceIndex == i) Color(0xFFFFFFFF) else Color(sourceVisual(source.source).color)) }
                }
                Text {
                    attr { text(source.sourceName); fontSize(12.5f); fontWeightMedium(); color(if (ctx.topSourceIndex == i) Color(0xFFFFFFFF) else MiliColors.text2()); marginLeft(5f) }
                }
                // The click passes only the index. The highlight changes once ctx.topSourceIndex
                // changes, which this handler does not set itself.
                event { click { ctx.loadCharts(i) } }
            }
        }
    }
}

/**
 * Draws one tappable chart row: a cover with a play badge, the name, a meta line, an optional
 * description, and an optional recommendation tag.
 */
fun ViewContainer<*,*>.ChartCard(ctx: MiliPage, chart: ChartRow) {
    View {
        attr { flexDirectionRow(); alignItemsCenter(); padding(top = 8f, bottom = 8f, left = 16f, right = 16f) }
        // 封面
        View {
            attr { width(62f); height(62f) }
            Cover(chart.list.cover, 62f, chart.source.source, 12f)
            View {
                // The 26f play badge is absolutely positioned at the bottom-right corner of the
                // 62f cover box.
                attr { width(26f); height(26f); borderRadius(13f); backgroundColor(MiliColors.accent()); allCenter(); absolutePosition(bottom = 0f, right = 0f) }
                Text { attr { text(Icons.PLAY); fontFamily(Icons.ICON_FONT); fontSize(12f); fontWeightBold(); color(Color(0xFFFFFFFF)) } }
            }
        }
        View {
            attr { flex(1f); marginLeft(12f); flexDirectionColumn() }
            Text {
                attr { text(chart.list.name); fontSize(14.5f); fontWeightMedium(); color(MiliColors.text()); lines(1); textOverFlowTail() }
            }
            Text {
                attr {
                    // The meta line joins only the parts that are present, with " · " between
                    // them. A blank updateFrequency, a null trackCountLabel and a playCount of 0
                    // or less are all dropped. With a frequency only and no plays, the line is
                    // just the frequency text.
                    text(listOfNotNull(
                        chart.list.updateFrequency.ifBlank { null },
                        chart.list.trackCountLabel,
                        if (chart.list.playCount > 0) "${formatCount(chart.list.playCount)} 次播放" else null
                    ).joinToString(" · "))
                    fontSize(12f); color(MiliColors.text3()); marginTop(5f); lines(1); textOverFlowTail()
                }
            }
            // These are plain Kotlin ifs, not vif, so they are decided once when the card is
            // built.
            if (chart.list.description.isNotBlank()) {
                Text { attr { text(chart.list.description); fontSize(12f); color(MiliColors.text2()); marginTop(3f); lines(1); textOverFlowTail() } }
            }
        }
        if (chart.list.isRecommendation) Text { attr { text("推荐"); fontSize(12f); color(MiliColors.accent()); marginLeft(6f) } }
        Text { attr { text(Icons.FORWARD); fontFamily(Icons.ICON_FONT); fontSize(22f); color(MiliColors.text3()); marginLeft(4f) } }
        // The whole row is the tap target, and it hands the full ChartRow to openTopList.
        event { click { ctx.openTopList(chart) } }
    }
}

/**
 * A full-screen overlay that covers the tabs through its absolute position and zIndex 20. It shows
 * ctx.detailTitle, ctx.detailSource and ctx.detailSongs.
 */
fun ViewContainer<*,*>.TopListDetail(ctx: MiliPage) {
    View { attr { absolutePosition(0f, 0f, 0f, 0f); backgroundColor(MiliColors.bg()); flexDirectionColumn(); zIndex(20) }
        // 标题栏
        View {
            attr { height(52f); flexDirectionRow(); alignItemsCenter(); padding(left = 8f, right = 12f) }
            Text {
                attr { text(Icons.BACK); fontFamily(Icons.ICON_FONT); fontSize(32f); color(MiliColors.text()); width(42f); textAlignCenter(); lineHeight(44f) }
                // Going back only sets detailOpen to false. The loaded songs and the title stay in
                // ctx.
                event { click { ctx.detailOpen = false } }
            }
            View {
                attr { flex(1f); flexDirectionColumn() }
                Text { attr { text(ctx.detailTitle); fontSize(17f); fontWeightBold(); color(MiliColors.text()); lines(1); textOverFlowTail() } }
                // The song count in the subtitle is the current size of detailSongs.
                Text { attr { text("${sourceVisual(ctx.detailSource).label} · ${ctx.detailSongs.size} 首"); fontSize(12f); color(MiliColors.text3()); marginTop(2f) } }
            }
            // Play all appears only when there are songs. It starts playback at index 0 and then
            // opens the player.
            vif({ ctx.detailSongs.isNotEmpty() }) {
                PillButton("播放全部", {
                    ctx.playSongs(ctx.detailSongs, 0); ctx.openPlayer()
                }, true)
            }
        }
        // The priority order is loading, then error, then the song list.
        vif({ ctx.detailLoading }) { LoadingBlock("正在读取榜单歌曲…") }
        velseif({ ctx.detailError.isNotBlank() }) {
            EmptyState("没有拿到歌曲", ctx.detailError, "重试") {
                // 重试：重新解析一次
                val src = ctx.topSources.firstOrNull { it.source == ctx.detailSource }
                val list = src?.toplists?.firstOrNull { it.name == ctx.detailTitle }
                // When the source or list can no longer be found, no request is made and the error
                // stays.
                if (src != null && list != null) {
                    // Clearing the songs and the error and setting loading first makes the loading
                    // block replace the error before openTopList runs.
                    ctx.detailSongs.clear(); ctx.detailLoading = true; ctx.detailError = ""
                    // 再次触发 openTopList 逻辑：直接重开
                    ctx.openTopList(ChartRow(src, list))
                }
            }
        }
        velse {
            List {
                attr { flex(1f); showScrollerIndicator(false) }
                // Each ranked row plays the whole detail list, starting from its own index.
                vforIndex({ ctx.detailSongs }) { song, i, _ ->
                    SongRow(song, showRank = true,
                        onTap = { ctx.playSongs(ctx.detailSongs, i); ctx.openPlayer() },
                        onDownload = { ctx.download(song) },
                        downloading = { ctx.downloadingKey == song.key })
                }
            }
        }
    }
}

// =============================================================================
// 搜索
// =============================================================================
fun ViewContainer<*,*>.SearchTab(ctx: MiliPage) {
    // The state blocks below are separate vifs, not an if/else chain, so several can show at once.
    // For example, the loading block can sit above a results list that is still mounted.
    View { attr { flex(1f); flexDirectionColumn() }
        PageHeader("搜索", "聚合 11 个音源，单个源失败不影响整体")
        // 搜索框
        View { attr { flexDirectionRow(); alignItemsCenter(); margin(top = 2f, left = 16f, right = 16f, bottom = 8f) }
            View {
                attr {
                    flex(1f); height(44f); flexDirectionRow(); alignItemsCenter(); padding(left = 12f, right = 8f)
                    borderRadius(12f); backgroundColor(MiliColors.elevated())
                    border(Border(0.5f, BorderStyle.SOLID, MiliColors.border()))
                }
                Text { attr { text(Icons.SEARCH); fontFamily(Icons.ICON_FONT); fontSize(17f); color(MiliColors.text3()); marginRight(6f) } }
                Input {
                    // Keeps the Input view in ctx.searchInputRef so other code in MiliPage can
                    // reach it.
                    ref { ctx.searchInputRef = it }
                    attr {
                        flex(1f); height(44f); text(ctx.query); fontSize(13.5f)
                        color(MiliColors.text()); placeholder("歌名、歌手，或粘贴分享链接")
                        placeholderColor(MiliColors.text3())
                        returnKeyTypeSearch()
                    }
                    event {
                        // Every keystroke writes ctx.query, and ctx.query is also bound back as
                        // the input text.
                        textDidChange { ctx.query = it.text }
                        // The keyboard's search key and the button both call ctx.submitSearch()
                        // with the current query.
                        inputReturn { ctx.submitSearch() }
                    }
                }
                vif({ ctx.query.isNotBlank() }) {
                    Text {
                        attr {
                            text(Icons.CLOSE); fontFamily(Icons.ICON_FONT); fontSize(18f); color(MiliColors.text3())
                            width(40f); height(44f); lineHeight(44f); textAlignCenter()
                            accessibility("清空搜索词")
                        }
                        event {
                            // Clearing resets the query, the results, the error, the notice and
                            // hasSearched together, so the idle view comes back instead of an
                            // empty result list.
                            click { ctx.query = ""; ctx.hasSearched = false; ctx.searchRows.clear(); ctx.searchError = ""; ctx.searchNotice = "" }
                        }
                    }
                }
            }
            View {
                attr {
                    marginLeft(8f); height(44f); padding(left = 15f, right = 15f)
                    borderRadius(12f); backgroundColor(MiliColors.accent()); allCenter()
                    accessibility("搜索")
                }
                Text { attr { text("搜索"); fontSize(13f); fontWeightBold(); color(Color(0xFFFFFFFF)) } }
                event { click { ctx.submitSearch() } }
            }
        }

        vif({ !ctx.hasSearched }) { IdleSearch(ctx) }
        vif({ ctx.searchLoading }) { LoadingBlock("正在并发搜索…") }
        vif({ ctx.searchError.isNotBlank() }) { StatusBanner(ctx.searchError, true) { ctx.submitSearch() } }
        vif({ ctx.searchNotice.isNotBlank() }) { StatusBanner(ctx.searchNotice) }
        // The empty state needs all four conditions. It shows only after a search that finished
        // with no rows and no error, because an error already has its own banner.
        vif({ ctx.hasSearched && !ctx.searchLoading && ctx.searchRows.isEmpty() && ctx.searchError.isBlank() }) {
            EmptyState("没有找到结果", "换个关键词，或到榜单里直接挑一首")
        }
        // The result list stays mounted whenever a search has run, including while a new search is
        // loading.
        vif({ ctx.hasSearched }) {
            List {
                attr { flex(1f); showScrollerIndicator(false) }
                vforIndex({ ctx.searchRows }) { row, i, _ -> SearchResultRow(ctx, row, i) }
            }
        }
    }
}

/**
 * A row is either a source header, with its song count and an optional degraded note, or a song.
 * Both kinds come from the same searchRows list.
 */
fun ViewContainer<*,*>.SearchResultRow(ctx: MiliPage, row: SearchRow, index: Int) {
    View {
        if (row.header) {
            View {
                attr { flexDirectionRow(); alignItemsCenter(); padding(top = 16f, bottom = 6f, left = 16f, right = 16f) }
                SourceBadge(row.source, false)
                Text { attr { text(" ${row.count} 首"); fontSize(12f); color(MiliColors.text3()); marginLeft(6f) } }
                if (row.degraded) Text {
                    // A degraded source shows its error text in amber, cut to one line.
                    attr { text("  降级 ${row.error}"); fontSize(12f); color(Color(0xFFF7C873)); lines(1); textOverFlowTail() }
                }
            }
        } else {
            // A non-header row without a song renders an empty container.
            val s = row.song ?: return@View
            // 结果行独立的播放列表：只包含结果
            val results = ctx.searchRows.mapNotNull { it.song }
            // Songs are matched by key, so the first song with the same key wins. A missing key
            // (-1) falls back to position 0.
            val pos = results.indexOfFirst { it.key == s.key }.coerceAtLeast(0)
            SongRow(s, onTap = { ctx.playSongs(results, pos); ctx.openPlayer() },
                onDownload = { ctx.download(s) },
                downloading = { ctx.downloadingKey == s.key })
        }
    }
}

/**
 * The idle view shows hot keywords and recent searches in one scroller, or an empty state when
 * both lists are empty.
 */
fun ViewContainer<*,*>.IdleSearch(ctx: MiliPage) {
    Scroller {
        attr { flex(1f); showScrollerIndicator(false) }
        vif({ ctx.hotKeywords.isNotEmpty() }) {
            SectionHeader("大家在听", "由各平台热门单曲归纳")
            View {
                attr { flexDirectionRow(); flexWrapWrap(); padding(left = 16f, right = 16f) }
                vforIndex({ ctx.hotKeywords }) { h, i, _ ->
                    View {
                        attr {
                            height(44f); allCenter(); padding(left = 14f, right = 14f)
                            margin(right = 8f, bottom = 8f)
                            borderRadius(20f); backgroundColor(MiliColors.elevated())
                            border(Border(0.5f, BorderStyle.SOLID, MiliColors.border()))
                        }
                        // The first three hot keywords are drawn in the accent colour and the rest
                        // in the secondary text colour.
                        Text { attr { text(h.keyword); fontSize(12f); color(if (i < 3) MiliColors.accent() else MiliColors.text2()) } }
                        // The keyword is written to the query field and also passed straight to
                        // submitSearch.
                        event { click { ctx.query = h.keyword; ctx.submitSearch(h.keyword) } }
                    }
                }
            }
        }
        vif({ ctx.history.isNotEmpty() }) {
            // The section header's action clears the search history through ctx.clearHistory.
            SectionHeader("最近搜索", "清空") { ctx.clearHistory() }
            View {
                attr { flexDirectionRow(); flexWrapWrap(); padding(left = 16f, right = 16f) }
                vforIndex({ ctx.history }) { h, _, _ ->
                    View {
                        attr {
                            height(44f); allCenter(); padding(left = 14f, right = 14f)
                            margin(right = 8f, bottom = 8f)
                            borderRadius(20f); backgroundColor(MiliColors.surface())
                        }
                        Text { attr { text(h); fontSize(12f); color(MiliColors.text2()) } }
                        // A history chip behaves like a hot keyword: it fills the box and searches
                        // that term at once.
                        event { click { ctx.query = h; ctx.submitSearch(h) } }
                    }
                }
            }
        }
        // This empty state shows only when neither hot keywords nor history are available.
        vif({ ctx.hotKeywords.isEmpty() && ctx.history.isEmpty() }) {
            EmptyState("没有搜索记录", "输入歌名或歌手开始搜索；也可以先看看榜单")
        }
    }
}
