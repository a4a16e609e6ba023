/*
 * Tests playback through the shared PlaybackHolder player and the page's state together: a chart
 * queued from the catalog, the mini and full player controls, the queue sheet, removals, seeking
 * with no known duration, and the media session service. Each UI step is followed by a wait until
 * both the player and the page agree, because the page learns of player changes asynchronously.
 * Player work runs on Robolectric's paused clock, so steps that need the song to actually play
 * advance the main looper with idleFor inside waitFor.
 */
package com.pritatec.android

import android.os.Looper
import androidx.media3.common.Player
import com.pritatec.android.MiliTest.catalog
import com.pritatec.android.MiliTest.installCatalog
import com.pritatec.android.MiliTest.launch
import com.pritatec.android.MiliTest.node
import com.pritatec.android.MiliTest.page
import com.pritatec.android.MiliTest.tap
import com.pritatec.android.MiliTest.waitFor
import com.pritatec.app.currentIndex
import com.pritatec.app.currentSong
import com.pritatec.app.durationMs
import com.pritatec.app.playing
import com.pritatec.app.positionMs
import com.pritatec.app.removeFromQueue
import com.pritatec.app.repeatMode
import com.pritatec.app.showPlayer
import com.pritatec.app.showQueue
import com.pritatec.app.platform.PlaybackHolder
import java.io.File
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /**
     * Read through the holder each time, since MiliTest reinitialises the holder when a new test
     * starts.
     */
    private val player get() = PlaybackHolder.player
    /**
     * Finds a control by its exact accessibility label within the full player page, after waiting
     * for that page to show.
     */
    private fun full(label: String) = node("播放页").byAccessibility(label, true)!!
    /**
     * The queue list's view; this throws if the queue sheet has not been built yet.
     */
    private fun queueList() = page.queueListRef!!.view!!

    /**
     * With no song given it taps 播放全部; either way, all three chart songs end up queued.
     */
    private fun playChart(song: String? = null) {
        installCatalog(); launch()
        tap("热歌榜"); tap(song?.let { "播放 $it" } ?: "播放全部")
        waitFor { player.mediaItemCount == 3 }
    }

    @Test
    fun aChartPlaysThroughTheCoreAndMiniPlayerFullPlayerAndQueueDriveIt() {
        playChart()
        listOf("morning", "night", "tide").forEachIndexed { i, name ->
            val uri = player.getMediaItemAt(i).localConfiguration!!.uri.toString()
            // Each item's URI serves the same bytes as the catalog's audio file, in chart order.
            assertArrayEquals(File(catalog, "audio/$name.wav").readBytes(), URL(uri).readBytes())
        }
        // Starting playback also starts PlaybackService.
        assertEquals(PlaybackService::class.java.name,
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component?.className)
        val mini = node("打开播放页，晨光，林溪")
        assertTrue(mini.texts().containsAll(listOf("晨光", "林溪")))
        mini.click()
        // The player's own work runs in Robolectric's clock, which stands still: let it run until the song plays.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); player.isPlaying && page.playing }
        // While the slider is dragged, the song plays on and the page's position stays where the drag began.
        full("播放进度").fire("beginDragSlider", 0f)
        // After beginDragSlider at 0, the page's position is held while the looper and real time
        // advance 20 × 50 ms. Releasing with slide(0f) then seeks to the start, and play resumes.
        val held = page.positionMs
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
        assertEquals(held, page.positionMs)
        full("播放进度").slide(0f)
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); player.isPlaying && page.playing }
        full("暂停").click()
        waitFor { !player.isPlaying && !page.playing }
        full("播放").click()
        waitFor { player.isPlaying && page.playing }
        full("下一首").click()
        waitFor { player.currentMediaItemIndex == 1 && page.currentSong?.name == "夜航" }
        assertTrue(node("播放页").texts().contains("夜航"))
        full("随机播放").click()
        waitFor { player.shuffleModeEnabled }
        full("循环模式").click()
        // Each tap of the repeat button moves off → all → one → off, and the page's repeatMode
        // values 0, 1 and 2 match the player's modes.
        waitFor { player.repeatMode == Player.REPEAT_MODE_ALL && page.repeatMode == 1 }
        full("循环模式").click()
        waitFor { player.repeatMode == Player.REPEAT_MODE_ONE && page.repeatMode == 2 }
        full("循环模式").click()
        waitFor { player.repeatMode == Player.REPEAT_MODE_OFF && page.repeatMode == 0 }

        tap("打开播放队列")
        node(" 3 首")
        // Opening the queue scrolls it to the current song; after the scroll index is cleared, 定位
        // scrolls it back.
        waitFor { queueList().scrollIndex == page.currentIndex }
        queueList().scrollIndex = -1
        tap("定位")
        waitFor { queueList().scrollIndex == page.currentIndex }
        // The song after the current one, wrapping at 3. Tapping it in the queue plays it and
        // closes the queue, leaving the full player open.
        val other = (page.currentIndex + 1) % 3
        val otherName = page.queue[other].song.name
        queueList().byText(otherName, true)!!.click()
        waitFor { player.currentMediaItemIndex == other && page.currentIndex == other }
        assertTrue(page.showPlayer && !page.showQueue)

        tap("打开播放队列")
        // Picks a song other than the one now playing; the remove controls are indexed in queue
        // order.
        val removed = (other + 1) % 3
        queueList().findAll { it.attrs["text"] == "\ue16a" }[removed].click()
        node(" 2 首")
        waitFor { player.mediaItemCount == 2 }
        // After a removal, the queue and the player hold the same keys in the same order.
        assertEquals(page.queue.map { it.song.key }, List(2) { player.getMediaItemAt(it).mediaId })
        tap("清空")
        waitFor { player.mediaItemCount == 0 }
        assertTrue(page.queue.isEmpty())
        // Clearing empties both the queue and the player, and the mini player disappears.
        assertNull(page.byAccessibility("打开播放页"))
    }

    @Test
    fun removingBeforeOrAtTheCurrentSongKeepsPageAndPlayerOnTheSameSong() {
        // Playing starts at the second song, 夜航, whose key is netease:n2.
        playChart("夜航，林溪")
        waitFor { player.currentMediaItemIndex == 1 }
        // Removing an item before the current one moves the current index down by one, so both
        // page and player stay on 夜航.
        page.removeFromQueue(0)
        waitFor { player.mediaItemCount == 2 }
        assertEquals(0, page.currentIndex)
        assertEquals("netease:n2", page.currentSong?.key)
        assertEquals("netease:n2", player.currentMediaItem?.mediaId)
        // Removing the current song at index 0 leaves 潮汐 alone; the page follows whichever song
        // the player moves to.
        page.removeFromQueue(0)
        waitFor { player.mediaItemCount == 1 }
        assertEquals(listOf("潮汐"), page.queue.map { it.song.name })
        waitFor { page.currentSong?.key == player.currentMediaItem?.mediaId }
        assertEquals(0, page.currentIndex)
    }

    @Test
    fun seekingWithoutAKnownDurationUsesTheSongsLengthElseDoesNothing() {
        playChart()
        tap("打开播放页", false)
        val seeks = mutableListOf<Long>()
        val listener = object : Player.Listener {
            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) seeks += new.positionMs
            }
        }
        player.addListener(listener)
        val slider = full("播放进度") // found first: the search idles, and the player's snapshot sets the duration
        // With the duration cleared, a slide to 0.05 uses the song's own length: 0.05 × 200 000 ms
        // = 10 000 ms.
        page.durationMs = 0
        slider.slide(0.05f)
        assertEquals(10_000L, page.positionMs) // a twentieth of 晨光's 200 s, within its clip
        waitFor { seeks.size == 1 }
        // With neither duration known, a slide does nothing: there is no seek and no change of
        // position.
        page.currentSong = page.currentSong!!.copy(duration = 0)
        page.durationMs = 0
        val before = page.positionMs
        slider.slide(0.75f)
        // Gives any stray seek time to reach the listener before the seeks are counted.
        Thread.sleep(200); waitFor { true }
        player.removeListener(listener)
        assertEquals(1, seeks.size)
        assertEquals(before, page.positionMs)
    }

    @Test
    fun theServiceSessionRunsTheAppPlayerAndStopsOnTaskRemovalWhenIdle() {
        // The service is created directly, without the app being launched.
        val controller = Robolectric.buildService(PlaybackService::class.java).create()
        val service = controller.get()
        try {
            // It holds a single session on the app's player, and the session's activity intent
            // opens MainActivity.
            val session = service.sessions.single()
            assertSame(PlaybackHolder.player, session.player)
            assertEquals(MainActivity::class.java.name,
                shadowOf(session.sessionActivity).savedIntent.component?.className)
            val app = RuntimeEnvironment.getApplication()
            // The notification's channel name and small icon resources exist.
            assertTrue(app.getString(R.string.playback_channel_name).isNotBlank())
            assertNotNull(app.getDrawable(R.drawable.ic_stat_music_note))

            // With nothing playing, removing the task makes the service stop itself.
            service.onTaskRemoved(null)
            assertTrue(shadowOf(service).isStoppedBySelf)
        } finally {
            // Destroyed in finally, so the service is torn down even when an assertion fails.
            controller.destroy()
        }
    }
}
