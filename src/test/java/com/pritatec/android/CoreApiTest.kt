/*
 * These tests call the app's CoreApi directly against the core that AndroidPlatform starts over
 * the example catalog, with no page involved. A single test walks through search with and without
 * a source filter, the chart list and chart songs, lyrics by song and by local-track match, and
 * stream and cover URLs. It then checks that an empty token is refused. Failures are compared by
 * the CoreApiException code that failure extracts.
 */
package com.pritatec.android

import com.pritatec.android.MiliTest.catalog
import com.pritatec.android.MiliTest.installCatalog
import com.pritatec.app.data.CoreApi
import com.pritatec.app.data.CoreApiException
import com.pritatec.app.data.LocalTrack
import com.pritatec.app.platform.AndroidPlatform
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's CoreApi against the core stand-in serving the example catalog (migu marked failing). */
@RunWith(RobolectricTestRunner::class)
class CoreApiTest {
    /**
     * Runs call and returns the code of the CoreApiException it throws; if the call succeeds or
     * throws any other type, the cast fails and so does the test.
     */
    private suspend fun failure(call: suspend () -> Any) =
        (runCatching { call() }.exceptionOrNull() as CoreApiException).code

    /**
     * Reads a catalog file's raw bytes, to compare against what the core serves.
     */
    private fun bytes(path: String) = File(catalog, path).readBytes()

    @Test
    fun coreApiReadsTheCatalogAsTheQuerySelectsIt() = runBlocking {
        installCatalog()
        val info = AndroidPlatform.startCore()
        val api = CoreApi(info)

        val found = api.search("晨光")
        // Search matches one netease song and one kuwo song; keys have the form source:id.
        assertEquals(listOf("netease:n1", "kuwo:k2"), found.items.map { it.song.key })
        // Each source gets one stat: migu is failing, so it reports failed, count 0 and its error
        // code, which makes the whole result partial.
        assertEquals(listOf("netease ok 1 ", "kuwo ok 1 ", "migu failed 0 SOURCE_TIMEOUT"),
            found.sourceStats.map { "${it.source} ${it.status} ${it.count} ${it.errorCode}" })
        assertTrue(found.partial)
        val kuwoOnly = api.search("林溪", listOf("kuwo"))
        assertEquals(listOf("kuwo:k2"), kuwoOnly.items.map { it.song.key })
        // Restricting the search to kuwo leaves out the failing source, so the result is not
        // partial.
        assertFalse(kuwoOnly.partial)
        // Matching ignores case: RAINY finds the kuwo song k1.
        assertEquals(listOf("kuwo:k1"), api.search("RAINY").items.map { it.song.key })

        val charts = api.topLists()
        assertEquals(listOf("netease" to listOf("hot", "new"), "kuwo" to listOf("soar", "pick"), "migu" to emptyList()),
            charts.sources.map { s -> s.source to s.toplists.map { it.id } })
        assertEquals("SOURCE_TIMEOUT", charts.sources[2].errorCode)
        assertEquals(listOf("migu"), charts.degraded)
        assertTrue(charts.partial)
        val hot = charts.sources[0].toplists[0]
        assertEquals(listOf("热歌榜", "每天更新", "3", "1450"), listOf(hot.name, hot.updateFrequency, "${hot.trackCount}", "${hot.playCount}"))
        assertTrue(charts.sources[1].toplists[1].isRecommendation)
        assertEquals(listOf("n1", "n2", "n3"), api.topListSongs("netease", "hot").songs.map { it.id })
        // Songs of a failing source's chart fail with that source's timeout code, and an unknown
        // chart id gives TOPLIST_NOT_FOUND.
        assertEquals("SOURCE_TIMEOUT", failure { api.topListSongs("migu", "hot") })
        assertEquals("TOPLIST_NOT_FOUND", failure { api.topListSongs("netease", "gone") })

        val morning = found.items[0].song
        // Lyric lines carry a start time and an optional translation; the line at 1000 ms is the
        // one checked.
        val line = api.lyric(morning).lines.first { it.startMs == 1000L }
        assertEquals("第一缕光落在窗台" to "The first light lands on the sill", line.text to line.translation)
        assertEquals("LYRIC_NOT_FOUND", failure { api.lyric(api.search("夜航").items[0].song) })
        val tide = api.lyricMatch(LocalTrack(id = 1, title = "潮汐", artist = "海港乐队", uri = ""))
        // A local track is matched by its title and artist, and the match reports the source it
        // came from as its origin.
        assertEquals("匹配 · netease" to listOf("纯音乐，请欣赏"), tide.origin to tide.lines.map { it.text })
        // The same title by a different artist finds nothing, which gives an empty lyric rather
        // than an error.
        assertTrue(api.lyricMatch(LocalTrack(id = 2, title = "潮汐", artist = "林溪", uri = "")).lines.isEmpty())

        // The stream URL and both cover routes, the song's own cover and coverUrl, serve the
        // catalog files byte for byte.
        assertArrayEquals(bytes("audio/morning.wav"), URL(api.streamUrl(morning)).readBytes())
        assertArrayEquals(bytes("covers/morning.png"), URL(morning.cover).readBytes())
        assertArrayEquals(bytes("covers/rain.png"), URL(api.coverUrl("covers/rain.png", "kuwo")).readBytes())

        // A copy of the core info with an empty token is refused with UNAUTHORIZED.
        assertEquals("UNAUTHORIZED", failure { CoreApi(info.copy(token = "")).search("晨光") })
    }
}
