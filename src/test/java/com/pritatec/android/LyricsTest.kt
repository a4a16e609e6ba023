/*
 * Checks lyrics on the player page and in the data layer: display with translations and without
 * credit lines, seeking by tapping a line, the translation switch, and the order in which a local
 * song's lyric sources are tried. The UI tests go through MiliTest on the example catalog, while
 * the unit checks call withoutCredits, indexAt and lyricSearchTitle directly. The last test also
 * checks that a lyric which answers late, for a song no longer playing, is dropped.
 */
package com.pritatec.android

import com.pritatec.android.MiliTest.installCatalog
import com.pritatec.android.MiliTest.launch
import com.pritatec.android.MiliTest.node
import com.pritatec.android.MiliTest.page
import com.pritatec.android.MiliTest.tap
import com.pritatec.android.MiliTest.waitFor
import androidx.media3.common.Player
import com.pritatec.app.data.LocalTrack
import com.pritatec.app.data.Lyric
import com.pritatec.app.data.LyricLine
import com.pritatec.app.data.Song
import com.pritatec.app.data.lyricSearchTitle
import com.pritatec.app.data.withoutCredits
import com.pritatec.app.lyricLoading
import com.pritatec.app.openPlayer
import com.pritatec.app.playLocal
import com.pritatec.app.positionMs
import com.pritatec.app.platform.AndroidPlatform
import com.pritatec.app.platform.PlaybackHolder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LyricsTest {
    /**
     * The catalog's original lines for 晨光, in order, shared by the tests that expect them.
     */
    private val morning = listOf("第一缕光落在窗台", "我听见风从远处来", "晨光照亮回家的路")

    @Test
    fun thePlayerShowsTheSongsLyricWithTranslationsWithoutCreditsAndATapSeeks() {
        installCatalog(); launch()
        tap("热歌榜"); tap("播放 晨光，林溪")
        tap("打开播放页", false)
        node("第一缕光落在窗台"); node("The first light lands on the sill")
        assertFalse(page.texts().any { it.startsWith("作词") || it.startsWith("作曲") })
        val seeks = mutableListOf<Long>()
        val listener = object : Player.Listener {
            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                seeks += new.positionMs
            }
        }
        PlaybackHolder.player.addListener(listener)
        // Tapping the second line seeks to its start time, 5000 ms: first on the page, then in the
        // player, where the listener sees exactly one discontinuity.
        node("我听见风从远处来").click()
        assertEquals(5_000L, page.positionMs)
        waitFor { seeks == listOf(5_000L) }
        PlaybackHolder.player.removeListener(listener)
        tap("我的标签"); tap("播放与歌词", false)
        // Turning the translation switch off removes the translated lines and keeps every original
        // line.
        node("显示歌词翻译，已开启", false).find { it.type == "Switch" }!!.switchTo(false)
        waitFor { "The first light lands on the sill" !in page.texts() }
        assertTrue(page.texts().containsAll(morning))
    }

    @Test
    fun creditsAndPlaceholdersDropAndTheLineAtAPositionIsTheLastStarted() {
        // Credit lines in either language and the 暂无歌词 placeholder are dropped, leaving three
        // timed lines.
        val lyric = Lyric(listOf(LyricLine(0, "作词：林溪"), LyricLine(0, "Composer: Bai"), LyricLine(200, "暂无歌词。"),
            LyricLine(1_000, "一"), LyricLine(5_000, "二"), LyricLine(9_000, "三"))).withoutCredits()
        assertEquals(listOf("一", "二", "三"), lyric.lines.map { it.text })
        // indexAt gives the last line whose start is at or before the position: 999 is before the
        // first line (-1), 4999 is still the first, 5000 is the second, and anything from 9000 on
        // is the third.
        assertEquals(listOf(-1, 0, 0, 1, 2, 2), listOf(999L, 1_000, 4_999, 5_000, 9_000, 60_000).map(lyric::indexAt))
        // A trailing number in half- or full-width brackets and a "- 副本" suffix are removed, but a
        // title that is nothing but "(1)" is kept as it is.
        assertEquals(listOf("晨光", "晨光", "晨光", "(1)"), listOf("晨光 (1)", "晨光（2）", "晨光 - 副本", "(1)").map { it.lyricSearchTitle() })
    }

    @Test
    fun localSongsTrySavedRecordThenOriginalSongThenTitleAndOnlineTitlesDropCopySuffixes() {
        installCatalog(); launch()
        // All three tracks share the same title and artist; only their ids and download records
        // differ.
        fun track(id: Long, title: String) = LocalTrack(id, title, "林溪", uri = "content://media/external/audio/media/$id",
            path = "/storage/emulated/0/Music/Mili/$id.wav", relativePath = "Music/Mili/")
        val saved = track(101, "晨光")
        val original = track(102, "晨光")
        val byTitle = track(103, "晨光")
        val song = { id: String -> Song(id = id, name = "x", artist = "林溪", source = "netease") }
        runBlocking {
            // Track 101 keeps a saved lyric line. Track 102 is linked to song n3 with an empty
            // lyric, so its lyric has to come from that song. Track 103 has no record, so it is
            // matched by title.
            AndroidPlatform.rememberDownload(saved, song("n1"), Lyric(listOf(LyricLine(0, "下载时保存的一行"))))
            AndroidPlatform.rememberDownload(original, song("n3"), Lyric())
        }
        // The tracks are placed on the page directly, with no scan.
        page.localTracks.addAll(listOf(saved, original, byTitle)); page.libraryRows.addAll(listOf(saved, original, byTitle))
        fun lyricOf(index: Int): List<String> {
            page.playLocal(index); page.openPlayer()
            waitFor { !page.lyricLoading }
            return page.lyricLines.map { it.text }
        }
        assertEquals(listOf("下载时保存的一行"), lyricOf(0))
        assertEquals(listOf("纯音乐，请欣赏"), lyricOf(1))
        node("纯音乐，请欣赏")
        assertEquals(morning, lyricOf(2))
        // The title match of song 2 answers after the saved record of song 0, played next: its late lyric is dropped.
        page.playLocal(2); page.playLocal(0)
        // Sleeps between idles so the late title answer has real time to arrive before the final
        // wait.
        repeat(25) { Thread.sleep(40); waitFor { true } }
        waitFor { !page.lyricLoading }
        assertEquals(listOf("下载时保存的一行"), page.lyricLines.map { it.text })

        // The id matches no catalog song, so the lyric is found by title once the copy suffix is
        // dropped.
        val copy = runBlocking { page.api!!.lyricFor(Song(id = "gone", name = "晨光 - 副本", artist = "林溪", source = "netease")) }
        assertEquals(morning, copy.lines.map { it.text })
    }
}
