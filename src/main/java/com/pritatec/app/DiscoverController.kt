/*
 * Extension functions on MiliPage that drive the discover screen: loading chart lists per source,
 * opening one chart's songs, keyword search with result grouping, hot keywords and persisted
 * search history. Each network call runs in a coroutine on scope and writes results into
 * MiliPage's observable lists and flags. Chart details and search results are cached in memory and
 * shown at once, then refreshed. Late responses are dropped when detailKey or query no longer
 * match the request.
 */
package com.pritatec.app

import com.pritatec.app.data.SearchResult
import com.pritatec.app.ui.sourceVisual
import kotlinx.coroutines.launch

fun MiliPage.loadTopLists() {
    val api = this.api ?: return
    topLoading = true
    topError = ""
    scope.launch {
        try {
            val catalog = api.topLists()
            topSources.clear()
            topSources.addAll(catalog.available)
            if (topSources.isEmpty()) {
                topError = "所有音源都没有返回榜单"
            } else {
                // The first source is selected and its charts built right away, so loadCharts is
                // only reached when topSources is non-empty.
                topSourceIndex = 0
                loadCharts(0)
                if (catalog.partial) {
                    showNotice("榜单有音源降级，仅展示可用部分")
                }
            }
        } catch (e: Exception) {
            topError = e.message ?: "读取榜单失败"
        } finally {
            topLoading = false
        }
    }
}

fun MiliPage.loadCharts(index: Int) {
    topSourceIndex = index
    chartRows.clear()
    // chartRows is cleared before the bounds check, so an out-of-range index leaves an empty list
    // with topSourceIndex still set to it.
    val source = topSources.getOrNull(index) ?: return
    if (source.hasError) {
        // A blank error message falls back to errorCode.
        topError = "${source.sourceName}：${source.error.ifBlank { source.errorCode }}"
        return
    }
    topError = ""
    for (chart in source.toplists) {
        chartRows.add(ChartRow(source, chart))
    }
}

fun MiliPage.openTopList(chart: ChartRow) {
    val api = this.api ?: return
    detailOpen = true
    detailTitle = chart.list.name
    detailSource = chart.source.source
    detailError = ""
    // The key identifies both the cache entry and which detail is current, so stale responses can
    // be recognised later.
    val key = "${chart.source.source}:${chart.list.id}"
    detailKey = key
    val cached = detailCache[key]
    detailSongs.clear()
    // Cached songs appear immediately without a spinner, but the list is still fetched again in
    // the background.
    if (cached != null) {
        detailSongs.addAll(cached)
        detailLoading = false
    } else {
        detailLoading = true
    }
    scope.launch {
        try {
            val list = api.topListSongs(chart.source.source, chart.list.id)
            // The user opened another chart meanwhile, so this response is discarded.
            if (detailKey != key) return@launch
            if (list.songs.isNotEmpty()) {
                detailCache[key] = list.songs
                detailSongs.clear()
                detailSongs.addAll(list.songs)
            }
            if (list.songs.isEmpty()) detailError = "这个榜单没有返回歌曲"
        } catch (e: Exception) {
            // An error is shown only when no cached songs are already displayed.
            if (detailKey == key && detailSongs.isEmpty()) {
                detailError = e.message ?: "读取榜单歌曲失败"
            }
        } finally {
            if (detailKey == key) detailLoading = false
        }
    }
}

fun MiliPage.submitSearch(keyword: String = query) {
    val api = this.api ?: return
    searchInputRef?.view?.blur()
    val trimmedKeyword = keyword.trim()
    if (trimmedKeyword.isEmpty()) return
    dispatch(MiliUiAction.SearchStarted(trimmedKeyword))
    rememberSearch(trimmedKeyword)
    // As with chart details, a cached result is rendered at once and the network request still
    // runs.
    val cached = searchCache[trimmedKeyword]
    if (cached != null) {
        rebuildSearch(cached)
        searchLoading = false
    }
    scope.launch {
        try {
            val result = api.search(trimmedKeyword)
            if (query != trimmedKeyword) return@launch
            searchCache[trimmedKeyword] = result
            // Eviction removes the first key in the map's iteration order until at most 8 entries
            // remain.
            while (searchCache.size > 8) {
                searchCache.remove(searchCache.keys.first())
            }
            rebuildSearch(result)
            if (result.partial) searchNotice = "部分音源降级，结果可能不完整"
        } catch (e: Exception) {
            // A failure is reported only if nothing cached was shown for this keyword.
            if (query == trimmedKeyword && cached == null) {
                dispatch(MiliUiAction.SearchFailed(e.message ?: "搜索失败"))
            }
        } finally {
            if (query == trimmedKeyword) searchLoading = false
        }
    }
}

/** 把搜索结果展开为"按音源分组"的平铺行列表。 */
fun MiliPage.rebuildSearch(result: SearchResult) {
    // Rows follow the order of sourceStats. A source with no items is skipped unless degraded, so
    // failures still get a header. Example: stats A (3 items), B (0, degraded), C (0) give header
    // A with 3 songs, then header B alone.
    val rows = mutableListOf<SearchRow>()
    val bySrc = result.items.groupBy { it.song.source }
    val seen = mutableSetOf<String>()
    for (s in result.sourceStats) {
        seen += s.source
        val items = bySrc[s.source].orEmpty()
        if (items.isEmpty() && !s.isDegraded) continue
        rows += SearchRow(true, null, s.source, s.sourceName.ifBlank { sourceVisual(s.source).label }, s.count, s.isDegraded, s.errorCode)
        items.forEach { rows += SearchRow(false, it.song) }
    }
    // 兜底：拿到结果但无 stat 的音源也展示。
    for ((src, items) in bySrc) if (src !in seen) {
        rows += SearchRow(true, null, src, sourceVisual(src).label, items.size)
        items.forEach { rows += SearchRow(false, it.song) }
    }
    searchRows.clear()
    searchRows.addAll(rows)
}

fun MiliPage.loadHotSearch() {
    val api = this.api ?: return
    scope.launch {
        // Failures are ignored and the previous keywords stay.
        runCatching { api.hotSearch() }.onSuccess {
            hotKeywords.clear()
            hotKeywords.addAll(it.keywords.take(10))
        }
    }
}

fun MiliPage.rememberSearch(keyword: String) {
    // Move-to-front without duplicates: history [a, b, c] searching b becomes [b, a, c]. The
    // oldest entry beyond 10 is dropped.
    history.indexOf(keyword).takeIf { it >= 0 }?.let { history.removeAt(it) }
    history.add(0, keyword)
    while (history.size > 10) history.removeAt(history.lastIndex)
    // The newline-joined snapshot is taken before launching, and loadHistory splits on the same
    // separator.
    val snapshot = history.joinToString("\n")
    scope.launch { platform.putPref("search.history", snapshot) }
}

/** 读取本地搜索历史（持久化，最多 10 条）。*/
suspend fun MiliPage.loadHistory() {
    val raw = platform.getPref("search.history").orEmpty()
    history.clear()
    // Blank lines are dropped and at most 10 entries are kept.
    raw.split("\n").map { it.trim() }.filter { it.isNotEmpty() }.take(10).forEach { history.add(it) }
}

/** 一键清空搜索历史。*/
fun MiliPage.clearHistory() {
    history.clear()
    scope.launch { platform.putPref("search.history", "") }
    platform.toast("已清空搜索历史")
}
