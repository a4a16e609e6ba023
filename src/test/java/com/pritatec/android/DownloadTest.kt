/*
 * These Robolectric tests cover downloading a chart song into the device's media library.
 * MediaProviderStandIn takes the place of the media provider, and READ_MEDIA_AUDIO is granted
 * before each launch. A download writes a MediaStore row and a file and stores a record in the
 * download manifest; the song then appears in the library tab, and the downloads overlay plays and
 * deletes it. Further tests cover refusing a song that is already present, keeping a failed
 * download with its reason and retry, and reading the record back after a restart. Outcomes are
 * checked through the text of the latest toast.
 */
package com.pritatec.android

import android.Manifest
import android.provider.MediaStore.Audio.Media
import com.pritatec.android.MiliTest.catalog
import com.pritatec.android.MiliTest.coreDir
import com.pritatec.android.MiliTest.installCatalog
import com.pritatec.android.MiliTest.launch
import com.pritatec.android.MiliTest.node
import com.pritatec.android.MiliTest.page
import com.pritatec.android.MiliTest.tap
import com.pritatec.android.MiliTest.waitFor
import com.pritatec.app.data.str
import com.pritatec.app.platform.AndroidPlatform
import com.pritatec.app.platform.PlaybackHolder
import java.io.File
import kotlinx.serialization.json.JsonArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val media = MediaProviderStandIn.install()

    private fun start() = run {
        // Grants audio-read permission before launch, then opens the hot chart, whose song rows
        // carry the download buttons.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        launch().also { tap("热歌榜") }
    }

    /**
     * Waits until the most recent toast reads exactly text, so ShadowToast.reset is called between
     * steps that expect the same text twice.
     */
    private fun toast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    private fun openDownloads() { tap("我的标签"); tap("下载管理，已下载曲目、失败重试与删除") }

    @Test
    fun chartRowDownloadSavesTheStreamWithItsLyricJoinsTheLibraryAndTheOverlayPlaysAndDeletesIt() {
        installCatalog(); start()
        tap("下载 晨光")
        toast("已下载，歌词已关联")
        val row = media.rows.single()
        // The row is named "artist - title" with the stream's extension, filed under Music/Mili,
        // tagged from the song, and no longer pending.
        assertEquals(listOf("林溪 - 晨光.wav", "Music/Mili", "audio/wav", "晨光", "林溪", "清晨", "0"),
            listOf(Media.DISPLAY_NAME, Media.RELATIVE_PATH, Media.MIME_TYPE, Media.TITLE, Media.ARTIST, Media.ALBUM,
                Media.IS_PENDING).map { row.getAsString(it) })
        // The saved file holds the served audio bytes unchanged.
        assertArrayEquals(File(catalog, "audio/morning.wav").readBytes(), media.file(1).readBytes())
        // The manifest is keyed by display name and records the song's source, its id and its
        // lyric lines.
        val record = AndroidPlatform.readManifest().getValue("林溪 - 晨光.wav")
        assertEquals("netease:n1", record.str("source") + ":" + record.str("id"))
        assertTrue((record["lines"] as JsonArray).isNotEmpty())
        tap("音乐库标签")
        node("播放本地歌曲 晨光，林溪")

        openDownloads()
        // Clicking the row, the parent of its delete label, plays the downloaded file from its
        // content URI.
        node("删除").parent!!.click()
        waitFor { PlaybackHolder.player.mediaItemCount == 1 }
        assertEquals("content://media/external/audio/media/1",
            PlaybackHolder.player.currentMediaItem!!.localConfiguration!!.uri.toString())
        tap("删除")
        node("还没有下载记录。搜索/榜单点 ↓ 即可下载。")
        toast("已删除下载")
        // Deleting removes the media row, the file and the manifest record.
        assertTrue(media.rows.isEmpty())
        assertFalse(media.file(1).exists())
        assertTrue(AndroidPlatform.readManifest().isEmpty())
    }

    @Test
    fun aSongInTheLibraryOrAlreadyDownloadedIsRefused() {
        // Sets up a library row titled 林溪 - 晨光 and a download record for netease n2 (夜航) under
        // another file name; both songs must be refused, so no row is added.
        media.add("林溪 - 晨光")
        AndroidPlatform.downloadStore.put("old.wav", 99, "Music/Mili/", """{"source":"netease","id":"n2"}""")
        installCatalog(); start()
        tap("下载 晨光")
        toast("这首歌已经在音乐库中")
        ShadowToast.reset()
        tap("下载 夜航")
        toast("这首歌已经在音乐库中")
        assertEquals(1, media.rows.size)
    }

    @Test
    fun aFailedDownloadStaysAsFailedWithItsReasonAndRetry() {
        installCatalog()
        // Strips night.wav's audio entry from the installed catalog, so 夜航's stream answers 404.
        File(coreDir, "catalog.json").run { writeText(readText().replace("\"audio\": \"audio/night.wav\", ", "")) }
        start()
        tap("下载 夜航")
        toast("下载失败：HTTP 404")
        assertTrue(media.rows.isEmpty())
        openDownloads()
        node("下载失败：HTTP 404")
        ShadowToast.reset()
        tap("重试")
        toast("下载失败：HTTP 404")
        // A failed retry updates the existing failed entry and leaves exactly one retry button,
        // not a second.
        assertEquals(1, page.findAll { it.attrs["text"] == "重试" }.size)
    }

    @Test
    fun theDownloadRecordIsReadBackAfterARestart() {
        installCatalog()
        val first = start()
        tap("下载 潮汐")
        toast("已下载，歌词已关联")
        // The host's scanner tags an untagged file from its name and folder.
        media.rows.single().apply { put(Media.TITLE, "海港乐队 - 潮汐"); put(Media.ARTIST, "<unknown>"); put(Media.ALBUM, "Mili") }
        first.pause().stop().destroy()
        launch()
        // Waits until the single library track carries the album 海 rather than the scanner's Mili.
        waitFor { page.localTracks.singleOrNull()?.album == "海" }
        openDownloads()
        // The downloads list shows the record's title and artist, not the scanner's combined title
        // and unknown artist.
        assertTrue(node("删除").parent!!.texts().containsAll(listOf("潮汐", "海港乐队")))
        tap("榜单标签"); tap("热歌榜")
        ShadowToast.reset()
        tap("下载 潮汐")
        // After the restart the record still refuses a second download of the same song.
        toast("这首歌已经在音乐库中")
        assertEquals(1, media.rows.size)
    }
}
