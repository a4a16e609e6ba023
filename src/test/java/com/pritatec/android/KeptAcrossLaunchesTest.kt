/*
 * These Robolectric tests cover what survives a relaunch: favorites, the five playback and lyric
 * settings, and the last playback, all kept in the mili shared preferences. Each test acts through
 * the page, waits until the preference holds what the page would save, and then relaunches. A
 * relaunch can also be a new process that reinstalls the catalog, and the test then checks the
 * next page and the shared player. The last two tests exercise the encode and decode helpers for
 * playback memory and song lists directly, including bad and out-of-range input.
 */
package com.pritatec.android

import android.os.Looper
import android.view.KeyEvent
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import androidx.media3.common.Player
import com.pritatec.android.MiliTest.installCatalog
import com.pritatec.android.MiliTest.launch
import com.pritatec.android.MiliTest.node
import com.pritatec.android.MiliTest.page
import com.pritatec.android.MiliTest.tap
import com.pritatec.android.MiliTest.waitFor
import com.pritatec.app.currentSong
import com.pritatec.app.data.PLAYBACK_AUTOPLAY_PREF
import com.pritatec.app.data.PLAYBACK_MEMORY_KEY
import com.pritatec.app.data.PlayableItem
import com.pritatec.app.data.Song
import com.pritatec.app.data.decodePlaybackMemory
import com.pritatec.app.data.decodeSongList
import com.pritatec.app.data.encodePlaybackMemory
import com.pritatec.app.data.encodeSongList
import com.pritatec.app.platform.AndroidPlatform
import com.pritatec.app.platform.PlaybackHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Favorites, settings and the last playback: what one launch leaves, the next one shows. */
@RunWith(RobolectricTestRunner::class)
class KeptAcrossLaunchesTest {
    /**
     * The preferences file the page saves into, read fresh on each access.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("mili", 0)
    private val player get() = PlaybackHolder.player
    /**
     * Titles of the settings switches, in the order the settings assertions compare them.
     */
    private val switches = listOf("显示歌词翻译", "播放页常亮", "下载时保存歌词", "记住上次播放", "启动时自动播放")

    /**
     * Sends one back key, then runs the main looper until idle so the effect has landed before the
     * next step.
     */
    private fun back(app: ActivityController<MainActivity>) {
        app.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Finds the Switch two levels above a settings title.
     */
    private fun switchOf(title: String) = node(title).parent!!.parent!!.find { it.type == "Switch" }!!

    /** Waits until [key] holds what the page would save, as a user's next tap comes after the save has run. */
    private fun saved(key: String, value: () -> String) = waitFor { prefs.getString(key, null) == value() }
    /**
     * Favorites are saved as the encoded song list.
     */
    private fun favoritesSaved() = saved("favorites") { encodeSongList(page.favorites.toList()) }
    private fun playbackSaved() = saved(PLAYBACK_MEMORY_KEY) { page.lastSavedPlayback }

    /** Ends [app]'s activity once its last save is written, then launches again; [newProcess] also drops player and core. */
    private fun relaunch(app: ActivityController<MainActivity>, newProcess: Boolean): ActivityController<MainActivity> {
        // Lets pending main-thread work, saves included, run before the activity ends.
        shadowOf(Looper.getMainLooper()).idle()
        // Keeps the ending page so its last saved playback can still be compared after destroy.
        val ending = page
        app.pause().stop().destroy()
        // A missing key reads as an empty string, so it matches an empty last save.
        waitFor { prefs.getString(PLAYBACK_MEMORY_KEY, "").orEmpty() == ending.lastSavedPlayback }
        if (newProcess) installCatalog()
        shadowOf(Looper.getMainLooper()).idle()
        // Returns once the new launch shows the hot chart, that is, once it has booted.
        return launch().also { node("热歌榜") }
    }

    @Test
    fun favoritesToggleFromThePlayerAreReadBackAndPlayFromTheTappedOne() {
        installCatalog()
        val app = launch()
        tap("热歌榜"); tap("播放全部")
        // Favors 晨光, toggles 夜航 on and off, then favors 潮汐, waiting for each save so the next tap
        // starts from it.
        tap("收藏"); favoritesSaved()
        tap("下一首"); waitFor { page.currentSong?.name == "夜航" }
        tap("收藏"); favoritesSaved(); tap("收藏"); favoritesSaved()
        tap("下一首"); waitFor { page.currentSong?.name == "潮汐" }
        tap("收藏"); favoritesSaved()
        // After favoring 潮汐 the button shows its favorited icon text.
        assertEquals("\ue25b", node("收藏").attrs["text"])

        relaunch(app, newProcess = false)
        tap("我的标签")
        tap("收藏，2 首 · 点 ♡ 收藏喜欢的歌")
        val rows = page.findAll { (it.attrs["accessibility"] as? String)?.startsWith("播放 ") == true }
        // The newest favorite comes first, 潮汐 above 晨光, and 夜航 is gone after being toggled off.
        assertEquals(listOf("播放 潮汐，海港乐队", "播放 晨光，林溪"), rows.map { it.attrs["accessibility"] })
        // Tapping the second row queues the whole favorites list and starts at the tapped song,
        // index 1.
        rows[1].click()
        waitFor { player.mediaItemCount == 2 && player.currentMediaItemIndex == 1 }
        assertEquals(listOf("潮汐", "晨光"), (0..1).map { player.getMediaItemAt(it).mediaMetadata.title })
        assertEquals("晨光", page.currentSong?.name)
        node("正在播放")
    }

    @Test
    fun settingsActAtOnceAreReadBackAtLaunchAndForgettingDropsTheLastPlayback() {
        installCatalog()
        val media = MediaProviderStandIn.install()
        val app = launch()
        val window = app.get().window
        tap("热歌榜"); tap("播放全部")
        node("The first light lands on the sill")
        // Keep-screen-on is on by default, so the player page sets the window flag.
        assertTrue(window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
        // Remembering is on by default, so a last playback containing 晨光 gets saved.
        waitFor { prefs.getString(PLAYBACK_MEMORY_KEY, "").orEmpty().contains("晨光") }
        // Two back presses leave the player and the chart before the test opens the settings.
        back(app); back(app)

        tap("我的标签"); tap("播放与歌词")
        // Defaults: the first four switches are on and autoplay is off.
        assertEquals(listOf(true, true, true, true, false), switches.map { switchOf(it).attrs["isOn"] })
        // Flips all five switches, so afterwards only autoplay is on.
        switches.forEach { switchOf(it).switchTo(it == "启动时自动播放") }
        back(app)
        tap("继续播放")
        node("第一缕光落在窗台")
        // With translation off, only the original lyric line shows.
        assertNull(page.byText("The first light lands on the sill"))
        // With keep-screen-on off, the window flag is cleared.
        assertTrue(window.attributes.flags and FLAG_KEEP_SCREEN_ON == 0)
        // Turning remembering off clears the saved playback to an empty string.
        waitFor { prefs.getString(PLAYBACK_MEMORY_KEY, null) == "" }
        back(app)
        tap("榜单标签"); tap("热歌榜"); tap("下载 晨光")
        // With lyric saving off, the toast no longer mentions an associated lyric.
        waitFor { ShadowToast.getTextOfLatestToast() == "已下载到音乐库" }
        assertEquals(1, media.rows.size)

        relaunch(app, newProcess = true)
        tap("我的标签")
        node("去榜单")
        assertEquals(0, player.mediaItemCount)
        tap("播放与歌词")
        // In the new process, every switch reads back as it was left.
        assertEquals(listOf(false, false, false, false, true), switches.map { switchOf(it).attrs["isOn"] })
    }

    @Test
    fun theLastPlaybackComesBackAtLaunchPlayingOnlyWithAutoplay() {
        installCatalog()
        var app = launch()
        // Plays 夜航, the second of the chart's three songs, then turns shuffle on and presses
        // repeat twice, waiting for a save after each step.
        tap("热歌榜"); tap("播放 夜航，林溪"); playbackSaved()
        tap("随机播放"); playbackSaved(); tap("循环模式"); playbackSaved(); tap("循环模式"); playbackSaved()
        // Slides to 0.5% of the song so that a non-zero position is saved.
        node("播放进度").slide(0.005f); playbackSaved()
        app = relaunch(app, newProcess = true)
        val saved = decodePlaybackMemory(prefs.getString(PLAYBACK_MEMORY_KEY, "")!!)!!
        assertTrue(saved.positionMs > 0)
        waitFor { player.mediaItemCount == 3 }
        // At launch the page restores index 1, the saved position, shuffle on and repeat-one after
        // two presses, but leaves the player paused because autoplay is off.
        assertEquals(listOf(1, saved.positionMs, true, Player.REPEAT_MODE_ONE, false),
            listOf(player.currentMediaItemIndex, player.currentPosition, player.shuffleModeEnabled, player.repeatMode, player.playWhenReady))
        // The restored stream URI carries the token of the core started in this process, not a
        // stored token.
        assertTrue(player.getMediaItemAt(1).localConfiguration!!.uri.toString().contains(AndroidPlatform.startCore().token))
        node("打开播放页，夜航，林溪")

        tap("我的标签"); tap("播放与歌词")
        switchOf("启动时自动播放").switchTo(true)
        saved(PLAYBACK_AUTOPLAY_PREF) { "1" } // before the page ends, which cancels the write
        app = relaunch(app, newProcess = true)
        // With autoplay on, the restored queue starts playing at the saved song.
        waitFor { player.playWhenReady && player.currentMediaItemIndex == 1 }

        // Same process, nothing saved: the page takes the queue the player still holds.
        val ending = page
        app.pause().stop().destroy()
        waitFor { prefs.getString(PLAYBACK_MEMORY_KEY, "").orEmpty() == ending.lastSavedPlayback }
        // Removes the saved playback so the next launch in this process has nothing remembered.
        prefs.edit().remove(PLAYBACK_MEMORY_KEY).commit()
        launch()
        node("打开播放页，夜航，林溪")
        // The page takes the three chart songs the shared player still holds.
        assertEquals(3, page.queue.size)
    }

    /**
     * Fixtures: a remote kuwo song with extras and a rank, and a local song addressed by its
     * content URI.
     */
    private val rain = Song("k1", "雨天", "蓝港", "Rainy Day", duration = 210, source = "kuwo", cover = "covers/rain.png",
        extra = mapOf("rank" to "2", "q" to "hq"), rank = 2)
    private val local = Song("local:7", "Demo", duration = 100, source = "local", url = "content://media/external/audio/media/7")

    @Test
    fun playbackMemoryRoundTripKeepsTheRawSongsAndState() {
        // The remote item has a proxied cover and an old stream URL but keeps rawSong, and the
        // memory must give back the raw song.
        val queue = listOf(PlayableItem(rain.copy(cover = "http://core/cover?x"), "http://core/stream?old", rawSong = rain),
            PlayableItem(local, local.url, local = true))
        // The arguments are the queue, index, position, playing, shuffle and repeat mode, in that
        // order.
        val memory = decodePlaybackMemory(encodePlaybackMemory(queue, 1, 99_000, true, true, 2))!!
        assertEquals(listOf(rain, local), memory.items.map { it.song })
        assertEquals(listOf(false, true), memory.items.map { it.local })
        assertEquals(listOf(1, 99_000L, true, true, 2), listOf(memory.index, memory.positionMs, memory.playing, memory.shuffle, memory.repeatMode))
        // Back as playable items: a fresh stream and cover proxy for remote songs, local ones as stored.
        val items = memory.toPlayableItems({ "stream:${it.id}" }, { raw, src -> "cover:$src:$raw" })
        assertEquals(listOf("stream:k1", local.url), items.map { it.uri })
        assertEquals(listOf("cover:kuwo:covers/rain.png", ""), items.map { it.song.cover })
        assertEquals(rain, items[0].rawSong)
        // Within the last 2 s the song restarts; out-of-range values are brought in.
        assertEquals(0L, decodePlaybackMemory(encodePlaybackMemory(queue, 1, 98_500, false, false, 0))!!.safePositionMs())
        val odd = decodePlaybackMemory(encodePlaybackMemory(queue, 9, -5, false, false, 7))!!
        // With two items, index 9 comes back as 1 through safeIndex, -5 ms as 0 and repeat mode 7
        // as 2.
        assertEquals(listOf<Any>(1, 0L, 2), listOf(odd.safeIndex(), odd.positionMs, odd.repeatMode))
    }

    @Test
    fun songListRoundTripsAndBadInputGivesNothing() {
        assertEquals(listOf(rain, local), decodeSongList(encodeSongList(listOf(rain, local))))
        // Empty input, non-JSON, an object instead of an array, and an array of non-songs all
        // decode to an empty list; each input doubles as its assertion message.
        listOf("", "not json", "{\"id\":\"1\"}", "[1, \"x\"]").forEach { assertEquals(it, emptyList<Song>(), decodeSongList(it)) }
        // For playback memory, blank or malformed input, an empty array and a bare string all give
        // null.
        listOf("", "  ", "{oops", "[]", "\"x\"").forEach { assertNull(it, decodePlaybackMemory(it)) }
        // Items that are not objects, or that lack a song object or a uri, are skipped, so only
        // the kuwo item is kept.
        val partial = decodePlaybackMemory("""{"items":[1,{"song":"x"},{"uri":"u"},{"song":{"id":"k1","source":"kuwo"},"uri":"u"}]}""")!!
        assertEquals(listOf("kuwo:k1"), partial.items.map { it.song.key })
        // A missing index decodes as -1, which safeIndex turns into 0; the missing position and
        // shuffle decode as zero and false.
        assertEquals(listOf(-1, 0, 0L, false), listOf(partial.index, partial.safeIndex(), partial.positionMs, partial.shuffle))
        // A single kept item is enough for the memory to count as non-empty.
        assertFalse(partial.isEmpty)
    }
}
