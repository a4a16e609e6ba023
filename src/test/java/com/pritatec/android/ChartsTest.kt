/*
 * These Robolectric tests cover the charts tab against the example catalog. They check one filter
 * chip per source that has charts, and that a chart's songs play as a whole queue in the shared
 * player. A source error shows a banner whose retry reloads, and an empty state appears when no
 * source returns charts. A reopened chart serves cached songs, and a late answer for another chart
 * is dropped. Tests read page state and nodes directly, and sometimes set page fields themselves
 * to reach a state quickly.
 */
package com.pritatec.android

import com.pritatec.android.MiliTest.installCatalog
import com.pritatec.android.MiliTest.launch
import com.pritatec.android.MiliTest.node
import com.pritatec.android.MiliTest.page
import com.pritatec.android.MiliTest.tap
import com.pritatec.android.MiliTest.waitFor
import com.pritatec.app.ChartRow
import com.pritatec.app.data.TopList
import com.pritatec.app.detailLoading
import com.pritatec.app.detailOpen
import com.pritatec.app.openTopList
import com.pritatec.app.platform.PlaybackHolder
import com.pritatec.app.showPlayer
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChartsTest {
    /**
     * Collects the accessibility labels of the source filter chips in page order, so the set of
     * offered sources can be compared.
     */
    private fun chips() = page.findAll { (it.attrs["accessibility"] as? String)?.startsWith("按音源筛选：") == true }
        .map { it.attrs["accessibility"] }

    /**
     * Waits until ms of wall-clock time have passed, 300 ms by default, giving a late answer the
     * chance to land before the test checks it was ignored.
     */
    private fun settle(ms: Long = 300) = System.currentTimeMillis().let { t -> waitFor { System.currentTimeMillis() > t + ms } }

    @Test
    fun chipsPerSourceThenAChartsSongsPlayAllInThePlayer() {
        installCatalog()
        launch()
        // The second text joins the hot chart's update frequency, track count 3 and play count
        // 1450, the same values CoreApiTest reads from the core.
        node("热歌榜"); node("每天更新 · 3 首 · 1450 次播放"); node("大家都在听"); node("新歌榜")
        // The failing source has no charts, so it gets no chip.
        assertEquals(listOf("按音源筛选：网易云音乐", "按音源筛选：酷我音乐"), chips())
        tap("按音源筛选：酷我音乐")
        node("飙升榜"); node("推荐")
        // After filtering to the kuwo chip, the netease chart title is no longer found.
        assertNull(page.byText("热歌榜", true))
        tap("飙升榜")
        node("酷我 · 2 首"); node("播放 雨天，蓝港"); node("播放 晨光 (Live)，林溪")
        tap("播放全部")
        val player = PlaybackHolder.player
        // Waits for both the player overlay and a two-item queue, because the queue is not yet
        // filled when the tap returns.
        waitFor { page.showPlayer && player.mediaItemCount == 2 }
        val uris = (0 until 2).map { player.getMediaItemAt(it).localConfiguration!!.uri }
        // Both items keep chart order, k1 then k2, and each streams through the core's stream path
        // with id and source as query parameters.
        assertEquals(listOf("k1", "k2"), uris.map { it.getQueryParameter("id") })
        uris.forEach {
            assertEquals("/api/v1/song/stream", it.path)
            assertEquals("kuwo", it.getQueryParameter("source"))
        }
        // Play-all starts from the first song of the chart.
        assertEquals(0, player.currentMediaItemIndex)
    }

    @Test
    fun sourceErrorShowsABannerWhoseRetryReloadsAndThePartialNoticeClears() {
        installCatalog()
        launch()
        // The catalog marks migu as failing, so the first load already shows the degraded notice.
        node("榜单有音源降级，仅展示可用部分")
        // A source that reports an error along with its charts.
        page.topSources.add(page.topSources[1].copy(source = "migu", sourceName = "咪咕音乐",
            error = "音源超时", errorCode = "SOURCE_TIMEOUT"))
        tap("按音源筛选：咪咕音乐")
        node("咪咕音乐：音源超时")
        // The added entry is a copy of kuwo's, charts included, yet a source with an error shows
        // its banner instead of those charts.
        assertNull(page.byText("飙升榜", true))
        tap("重试")
        // Retry reloads from the core, which drops the hand-added migu entry: two chips again and
        // no banner.
        waitFor { chips().size == 2 && page.byText("咪咕音乐：音源超时") == null }
        node("热歌榜")
        // The degraded notice is expected to clear after the reload as well.
        waitFor(10) { page.byText("榜单有音源降级，仅展示可用部分") == null }
    }

    @Test
    fun aCatalogWithNoChartsShowsUnavailableWithRetry() {
        val dir = Files.createTempDirectory("nocharts").toFile()
        File(dir, "catalog.json").writeText(
            """{"sources":[{"id":"migu","failing":true,"error":"音源超时","error_code":"SOURCE_TIMEOUT"}]}""")
        installCatalog(dir)
        launch()
        node("榜单不可用"); node("所有音源都没有返回榜单"); node("重试")
        // With no source returning charts, not a single chip is offered.
        assertTrue(chips().isEmpty())
    }

    @Test
    fun reopenedChartShowsCachedSongsAtOnceAndAStaleAnswerIsDropped() {
        installCatalog()
        launch()
        tap("热歌榜")
        node("播放 潮汐，海港乐队")
        // Closes the detail by setting the page flag rather than by pressing back.
        page.detailOpen = false
        tap("新歌榜")
        node("网易云 · 1 首")
        page.detailOpen = false
        // Reopening shows the cached songs before any answer arrives, then refreshes them.
        node("热歌榜").click()
        // Right after the click the page is not loading, because the three cached songs are shown
        // while the refresh runs.
        assertFalse(page.detailLoading)
        node("网易云 · 3 首"); assertNotNull(page.byAccessibility("播放 潮汐，海港乐队", true))
        // Waits for the background refresh to finish before closing the detail again.
        waitFor { !page.detailLoading }
        page.detailOpen = false
        // 新歌榜's request is still to run when another chart opens: its answer must not show there.
        node("新歌榜").click()
        // Opens an unknown chart at once, before 新歌榜's request has answered.
        page.openTopList(ChartRow(page.topSources[0], TopList("gone", "已下架榜")))
        // The core answers TOPLIST_NOT_FOUND, shown with the source-qualified key netease:gone.
        node("没有拿到歌曲"); node("未知榜单：netease:gone")
        settle()
        // After the settle, 新歌榜's late answer (with 夜航) must not have filled the detail of the
        // chart now open.
        assertTrue(page.detailSongs.isEmpty())
        assertNull(page.byAccessibility("播放 夜航，林溪", true))
        // The header stays on the chart now open, with zero songs.
        node("已下架榜"); node("网易云 · 0 首")
    }
}
