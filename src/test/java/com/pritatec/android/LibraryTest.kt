/*
 * Drives the library tab end to end on Robolectric: each test fills the in-memory media provider,
 * launches the app through MiliTest and reads the rows back from the page's accessibility labels.
 * The provider is installed once per test instance, which also clears the stored download records,
 * so rows and their ids start again from 1 in each test. Row order, filtering, sorting, the
 * permission prompt and the scan's clean-up of titles and artists are all checked against the rows
 * as shown, and playing a row is checked against the shared player.
 */
package com.pritatec.android

import android.Manifest
import com.pritatec.android.MiliTest.installCatalog
import com.pritatec.android.MiliTest.launch
import com.pritatec.android.MiliTest.node
import com.pritatec.android.MiliTest.page
import com.pritatec.android.MiliTest.tap
import com.pritatec.android.MiliTest.waitFor
import com.pritatec.app.platform.AndroidPlatform
import com.pritatec.app.platform.PlaybackHolder
import com.pritatec.app.showPlayer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * Installing in a field initializer gives each test its own provider, whose ids count from 1
     * in insertion order; that is why Yan's row is media/2 below.
     */
    private val media = MediaProviderStandIn.install()

    /**
     * Grants the audio read permission to the application itself, so a later scan can query the
     * provider without a runtime prompt.
     */
    private fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)

    /** The library rows as shown, "title/artist" in order. */
    private fun shown() = page.findAll { (it.attrs["accessibility"] as? String)?.startsWith("播放本地歌曲 ") == true }
        .map { (it.attrs["accessibility"] as String).removePrefix("播放本地歌曲 ").replace("，", "/") }

    /**
     * Throws if the filter input is not on the page; typing an empty string brings back the full
     * list.
     */
    private fun filter(text: String) = page.find { it.type == "Input" && it.attrs["placeholder"] == "在本地曲库中筛选" }!!.input(text)

    @Test
    fun libraryListsCleanedRowsFiltersSortsAndPlaysTheShownList() {
        // Dates are DATE_ADDED seconds, so Gamma (300) is newest and Yan (100) oldest. The .mp3
        // ending is dropped from Alpha's title, and its 125 s shows as 2:05.
        media.add("Alpha.mp3", "Zed", date = 200, seconds = 125)
        // The placeholder artist is dropped and the "artist - title" text is split, so this row
        // shows as beta by Yan.
        media.add("Yan - beta", "<unknown>", date = 100)
        media.add("Gamma", "Xu", "Night", date = 300)
        grant(); installCatalog(); launch()
        tap("音乐库标签")
        node("3 首本地歌曲 · 来自系统媒体库")
        // The scan finishes off the main thread, so the rows are waited for rather than read at
        // once; the first order is newest first: Gamma (300), Alpha (200), beta (100).
        waitFor { shown().size == 3 }
        assertEquals(listOf("Gamma/Xu", "Alpha/Zed", "beta/Yan"), shown())
        node("2:05")
        // "nig" matches only Gamma's album Night, so the filter covers albums and ignores case.
        filter("nig")
        assertEquals(listOf("Gamma/Xu"), shown())
        filter("")
        // The sort button shows the current order, and each tap moves to the next one: 最近 to title
        // (Alpha, beta, Gamma), 标题 to artist (Xu, Yan, Zed), 歌手 back to 最近.
        tap("最近"); assertEquals(listOf("Alpha/Zed", "beta/Yan", "Gamma/Xu"), shown())
        tap("标题"); assertEquals(listOf("Gamma/Xu", "beta/Yan", "Alpha/Zed"), shown())
        tap("歌手"); node("最近")
        // With the order back on 最近, "E" matches Zed and beta only, leaving Alpha (200) before
        // beta (100).
        filter("E")
        assertEquals(listOf("Alpha/Zed", "beta/Yan"), shown())
        // Tapping a row plays the filtered list exactly as shown, two items, starting at the
        // tapped row's index 1.
        tap("播放本地歌曲 beta，Yan")
        waitFor { PlaybackHolder.player.mediaItemCount == 2 }
        val player = PlaybackHolder.player
        assertEquals(1, player.currentMediaItemIndex)
        assertEquals("content://media/external/audio/media/2", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals("Alpha", player.getMediaItemAt(0).mediaMetadata.title.toString())
        assertTrue(page.showPlayer)
    }

    @Test
    fun scanWithoutPermissionAsksForItThenScansOnceGranted_emptyLibraryAndEmptyFilterShowTheirOwnMessages() {
        // The row exists from the start, but with no permission and no scan yet the library begins
        // empty.
        media.add("Alpha", "Zed")
        installCatalog()
        val activity = launch().get()
        tap("音乐库标签")
        node("本地曲库还是空的")
        // Scanning without permission asks the activity for READ_MEDIA_AUDIO alone and shows a
        // hint in place of rows.
        tap("扫描")
        assertEquals(listOf(Manifest.permission.READ_MEDIA_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        node("授权读取音频后，再点一次「扫描」")
        grant()
        // Once the permission is granted, the same button scans: the hint goes away and a toast
        // reports the count.
        tap("扫描")
        waitFor { shown() == listOf("Alpha/Zed") }
        assertNull(page.byText("授权读取音频后，再点一次「扫描」"))
        waitFor { ShadowToast.getTextOfLatestToast() == "扫描完成，共 1 首" }
        // A filter that matches nothing shows its own message, while the header still counts the
        // whole library.
        filter("nothing")
        node("没有匹配的歌")
        node("1 首本地歌曲 · 来自系统媒体库")
    }

    @Test
    fun scanStripsExtensionsSplitsArtistTitleDropsPlaceholdersAndAppliesStoredDownloadMetadata() {
        // Every row has date 0, so the provider's newest-first sort keeps insertion order. The
        // .MP3 ending is dropped whatever its case, and <unknown> becomes an empty artist.
        media.add("Song.MP3", "<unknown>")
        // The title is split into artist and title, and the Various Artists value is dropped.
        media.add("蓝港 - 雨天.flac", "Various Artists")
        media.add("林溪 - 晨光", "林溪")
        // A left side of 未知 is not taken as the artist, so this title stays whole.
        media.add("未知 - Intro", "")
        val stored = media.add("track01", "", seconds = 3)
        // The download record stored for this row's id replaces its title, artist, album and
        // duration: 240 s shows as 4:00, even though the row says 3 s.
        AndroidPlatform.downloadStore.put("track01.mp3", stored, "Music/",
            """{"source":"netease","id":"n3","title":"潮汐","artist":"海港乐队","album":"海","duration":240}""")
        val scan = runBlocking { AndroidPlatform.scanLocal() }.tracks
        assertEquals(
            listOf("Song/", "雨天/蓝港", "晨光/林溪", "未知 - Intro/", "潮汐/海港乐队"),
            scan.map { "${it.title}/${it.artist}" },
        )
        assertEquals("4:00" to "海", scan.first { it.title == "潮汐" }.let { it.durationLabel to it.album })
    }
}
