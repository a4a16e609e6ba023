/*
 * Robolectric tests of the search tab, each run through the MiliTest helpers on an installed
 * catalog. They cover results grouped by source with a degraded source, the keyword cache, saved
 * history and clearing the query. The helpers type a keyword, can wait until page.searchLoading
 * turns false, and read the "mili" preferences, whose "search.history" value is expected to equal
 * page.history joined by newlines.
 */
package com.pritatec.android

import android.content.Context
import com.pritatec.android.MiliTest.installCatalog
import com.pritatec.android.MiliTest.launch
import com.pritatec.android.MiliTest.node
import com.pritatec.android.MiliTest.page
import com.pritatec.android.MiliTest.tap
import com.pritatec.android.MiliTest.waitFor
import com.pritatec.app.platform.PlaybackHolder
import com.pritatec.app.searchLoading
import com.pritatec.app.showPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private fun input() = page.find { it.type == "Input" }!!

    /** Types [keyword] and presses the return key, without idling the main looper. */
    private fun search(keyword: String) = input().run { input(keyword); inputReturn() }

    /**
     * Unlike search, returns only once loading has ended, so later assertions see settled rows.
     */
    private fun searched(keyword: String) { search(keyword); waitFor { !page.searchLoading } }

    private fun shown(label: String) = page.byAccessibility(label, true) != null

    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("mili", Context.MODE_PRIVATE)

    private fun openSearchTab() { installCatalog(); launch(); tap("搜索标签") }

    @Test
    fun resultsGroupedBySourceWithADegradedHeaderAndTappingOnePlaysIt() {
        openSearchTab()
        node("大家在听")
        // The keyword is padded with spaces, yet the 晨光 rows checked below are still expected.
        searched("  晨光 ")
        node("部分音源降级，结果可能不完整")
        val texts = page.texts()
        val wanted = setOf(" 网易云", " 酷我", " 咪咕", " 1 首", " 0 首", "晨光", "晨光 (Live)", "  降级 SOURCE_TIMEOUT")
        // Only texts from the first source header onward, filtered to the wanted set, are
        // compared. Each header is followed by its count and then its songs, and the degraded 咪咕
        // shows 0 songs followed by its error code.
        assertEquals(listOf(" 网易云", " 1 首", "晨光", " 酷我", " 1 首", "晨光 (Live)", " 咪咕", " 0 首", "  降级 SOURCE_TIMEOUT"),
            texts.subList(texts.indexOf(" 网易云"), texts.size).filter { it in wanted })
        tap("播放 晨光 (Live)，林溪")
        val player = PlaybackHolder.player
        waitFor { page.showPlayer && player.mediaItemCount == 2 }
        // The queue holds both result rows in display order, identified by their id query
        // parameter, and playback sits at index 1, the tapped second row.
        assertEquals(listOf("n1", "k2"), (0 until 2).map { player.getMediaItemAt(it).localConfiguration!!.uri.getQueryParameter("id") })
        assertEquals(1, player.currentMediaItemIndex)
    }

    @Test
    fun cachedKeywordShowsAtOnceAStaleAnswerIsDroppedAndTheCacheKeepsEight() {
        openSearchTab()
        searched("潮汐")
        // 夜航's answer arrives for a keyword no longer current.
        search("夜航"); search("雨天")
        node("播放 雨天，蓝港")
        waitFor { !page.searchLoading }
        // Lets more than 300 ms of wall time pass, so a late answer for 夜航 would already have
        // arrived before the check.
        System.currentTimeMillis().let { t -> waitFor { System.currentTimeMillis() > t + 300 } }
        assertTrue(!shown("播放 夜航，林溪"))
        search("夜航")
        // Not cached: the old rows stay while it loads.
        assertTrue(page.searchLoading && !shown("播放 夜航，林溪"))
        node("播放 夜航，林溪")
        // 潮汐 was searched first, so it is cached and shows with no loading.
        search("潮汐")
        assertTrue(!page.searchLoading && shown("播放 潮汐，海港乐队"))
        waitFor { !page.searchLoading }
        // Cache order: 潮汐, 雨天, 夜航; six more keywords push the first one out.
        (1..6).forEach { searched("词$it") }
        // Nine keywords compete for eight slots, so 雨天 stays cached and 潮汐 does not. This means
        // the cached 潮汐 lookup above did not make it the newest entry.
        search("雨天"); assertTrue(!page.searchLoading && shown("播放 雨天，蓝港"))
        waitFor { !page.searchLoading }
        search("潮汐"); assertTrue(page.searchLoading)
    }

    @Test
    fun historyMovesARepeatToTheFrontKeepsTenSurvivesARestartAndClears() {
        installCatalog()
        val first = launch()
        tap("搜索标签")
        // Each search's save lands before the next search, as at a user's pace.
        ((1..11).map { "词$it" } + "词3").forEach { searched(it); waitFor { prefs().getString("search.history", null) == page.history.joinToString("\n") } }
        // Trace: eleven searches leave 词11 down to 词2, because the limit of ten drops 词1;
        // repeating 词3 then moves it to the front.
        val expected = listOf("词3") + (11 downTo 4).map { "词$it" } + "词2"
        waitFor { prefs().getString("search.history", null) == expected.joinToString("\n") }
        // The first launch is ended before relaunching, so the history checked next has outlived
        // it.
        first.pause().stop().destroy()
        launch()
        tap("搜索标签")
        node("最近搜索")
        // History rows are the 词 texts that directly follow the 清空 label.
        waitFor { page.texts().let { t -> t.drop(t.indexOf("清空") + 1).takeWhile { it.startsWith("词") } } == expected }
        tap("最近搜索，清空")
        // After clearing, the preference holds an empty string rather than a missing key.
        waitFor { page.byText("最近搜索", true) == null && prefs().getString("search.history", null) == "" }
        assertEquals("已清空搜索历史", ShadowToast.getTextOfLatestToast())
        node("大家在听")
    }

    @Test
    fun clearingTheQueryDropsResultsNoticeAndErrorAndShowsTheIdleView() {
        openSearchTab()
        searched("晨光")
        node("部分音源降级，结果可能不完整")
        tap("清空搜索词")
        node("大家在听")
        assertEquals("", input().attrs["text"])
        assertTrue(page.byText("部分音源降级", false) == null && !shown("播放 晨光，林溪"))
        installCatalog(null) // the core goes away: the next search fails
        searched("雨天")
        node("重试")
        assertNull(page.byText("大家在听", true))
        // Clearing after a failure also removes the retry option and brings back the idle view
        // with recent searches.
        tap("清空搜索词")
        node("大家在听")
        assertNull(page.byText("重试", true))
        assertNotNull(page.byText("最近搜索", true))
    }
}
