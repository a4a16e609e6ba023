/*
 * Tests the Mine tab's hero and rows, and the About page's version check, against a loopback HTTP
 * server that plays the release service. Each test instance starts the server on a free port,
 * points VersionChecker.baseUrl at it, and restores the earlier base URL after the test. The
 * answer field sets the status and body of the next response, so a test changes it before each
 * check. The last test calls VersionChecker.check directly to cover each status, the download link
 * and version comparison.
 */
package com.pritatec.android

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import com.pritatec.android.MiliTest.installCatalog
import com.pritatec.android.MiliTest.launch
import com.pritatec.android.MiliTest.node
import com.pritatec.android.MiliTest.page
import com.pritatec.android.MiliTest.tap
import com.pritatec.android.MiliTest.waitFor
import com.pritatec.app.data.VersionChecker
import com.pritatec.app.data.VersionStatus
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MineAndAboutTest {
    private val apk = "https://gitee.com/example-user/example-app/releases/download/v2.5.0/mili-2.5.0.apk"
    /**
     * Builds a latest-release body with the given tag; its .apk asset's URL is the one expected as
     * downloadUrl, while the zip asset is not used for that.
     */
    private fun release(tag: String) = """{"id":7,"tag_name":"$tag","name":"米粒 2.5.0 春季版","body":"修复了播放列表",
        "created_at":"2026-03-01T08:00:00+08:00","assets":[{"name":"$tag.zip","browser_download_url":"https://gitee.com/x.zip"},
        {"name":"mili-2.5.0.apk","browser_download_url":"$apk"}]}"""

    /** What the loopback release service answers to GET .../releases/latest. */
    @Volatile private var answer = 200 to release("v2.5.0")
    /**
     * Kept so that stop() can restore the base URL the checker had before this test.
     */
    private val original = VersionChecker.baseUrl
    /**
     * Port 0 takes any free port. The handler runs on the server's own thread, which is why answer
     * is volatile.
     */
    private val releases = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/v5/repos/example-user/example-app/releases/latest") { ex ->
            val (code, body) = answer
            val bytes = body.toByteArray()
            // An empty body is sent with length -1, which HttpServer treats as no body at all; any
            // other body is sent with its exact length.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
        // Set in the initializer, so every check in the test, including the one made as a page
        // opens, reaches this server.
        VersionChecker.baseUrl = "http://127.0.0.1:${address.port}/api/v5/repos/example-user/example-app"
    }

    @After
    fun stop() {
        releases.stop(0)
        VersionChecker.baseUrl = original
    }

    private fun back(app: ActivityController<MainActivity>) {
        // Back is sent as a key-up only, and the looper is idled so the page handles it before the
        // next step.
        app.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Unlike node, this checks once without waiting, so it can confirm that a page has closed.
     */
    private fun shows(text: String) = (page.byText(text, true) ?: page.byAccessibility(text, true)) != null

    @Test
    fun mineHeroAndRowsOpenTheirPagesAndANewerVersionShowsTheBanner() {
        installCatalog()
        val app = launch()
        tap("我的标签")
        // The empty Mine tab's 去榜单 link leads to the charts; playing a chart song fills the
        // three-song queue that the hero row then reports.
        tap("去榜单")
        tap("热歌榜"); tap("播放 晨光，林溪")
        back(app); back(app)
        tap("我的标签")
        node("3 首 · 与系统媒体会话共用")
        tap("继续播放")
        node("正在播放")
        back(app)
        // Pairs each row with a text shown only by the page it opens; the loop opens each page and
        // waits until that text is gone again.
        val rows = listOf("下载管理" to "已下载", "播放队列" to "定位到当前播放", "收藏" to "还没有收藏",
            "播放与歌词" to "显示歌词翻译", "关于" to "版本发现")
        for ((row, opened) in rows) {
            tap(row)
            node(opened)
            // Back passes over the downloads overlay (not in Back's order); its own arrow closes it.
            if (row == "下载管理") page.findAll { it.attrs["text"] == "\ue092" }.single().click() else back(app)
            waitFor { !shows(opened) }
        }
        // The banner appears because the server's default answer, v2.5.0, is newer than the app's
        // 2.4.0; tapping it opens About.
        tap("发现新版本 2.5.0")
        node("版本发现")
    }

    @Test
    fun aboutChecksOnOpeningShowsTheUpdateAndOpensItsLinks() {
        // The first answer is a server error, so opening About shows the failure with its status
        // code and a retry button.
        answer = 500 to ""
        installCatalog()
        launch()
        tap("我的标签"); tap("关于")
        node("版本 2.4.0")
        node("检查更新失败（HTTP 500）")
        // A tag equal to the app's own version counts as up to date; the later 404 counts as no
        // release published.
        answer = 200 to release("v2.4.0")
        tap("重试")
        node("已是最新版本")
        answer = 404 to ""
        tap("重新检查")
        node("还没有发布版本")
        answer = 200 to release("v2.5.0")
        tap("重新检查")
        listOf("发现新版本 2.5.0", "米粒 2.5.0 春季版", "修复了播放列表").forEach { node(it) }
        // Captured before the taps, so the started activities can be read back in order.
        val opened = shadowOf(RuntimeEnvironment.getApplication())
        tap("打开发布页")
        // The release page opens through an ACTION_VIEW intent, and the APK button opens the
        // asset's download URL.
        opened.nextStartedActivity.run {
            assertEquals(Intent.ACTION_VIEW, action)
            assertEquals("https://gitee.com/example-user/example-app/releases", dataString)
        }
        tap("下载 APK")
        assertEquals(apk, opened.nextStartedActivity.dataString)
    }

    @Test
    fun versionCheckOutcomes() {
        // Sets the next answer, then checks it against a local version of 2.4.0.
        fun check(code: Int, body: String) = runBlocking { answer = code to body; VersionChecker.check("2.4.0") }
        check(200, release("v2.5.0")).run {
            assertEquals(VersionStatus.UPDATE_AVAILABLE, status)
            assertEquals(listOf("2.5.0", "米粒 2.5.0 春季版", "修复了播放列表", apk),
                listOf(remote!!.version, remote.name, remote.notes, remote.downloadUrl))
        }
        // Without an .apk asset the download URL is empty, yet a newer tag such as v2.6 still
        // yields a remote release.
        assertEquals("", check(200, release("v2.6").replace("mili-2.5.0.apk", "notes.txt")).remote!!.downloadUrl)
        // Tags equal to or older than 2.4.0 are all up to date, with or without a v or V prefix
        // and with missing parts.
        listOf("v2.4.0", "2.4", "V2.3.12").forEach { assertEquals(it, VersionStatus.UP_TO_DATE, check(200, release(it)).status) }
        // A 404, an empty body, JSON null and a blank tag all count as no release.
        listOf(404 to "{\"message\":\"Not Found\"}", 200 to "", 200 to "null", 200 to release(" "))
            .forEach { assertEquals("$it", VersionStatus.NO_RELEASE, check(it.first, it.second).status) }
        // Other HTTP failures are errors whose message carries the code; a JSON array body is also
        // an error.
        check(502, "bad gateway").run { assertEquals(VersionStatus.ERROR, status); assertTrue(message, message.contains("502")) }
        assertEquals(VersionStatus.ERROR, check(200, "[1,2]").status)
        // With the server stopped the request itself fails, giving an error whose message starts
        // with 检查更新失败.
        releases.stop(0)
        check(200, "").run { assertEquals(VersionStatus.ERROR, status); assertTrue(message, message.startsWith("检查更新失败")) }

        // Parts are compared as numbers: 10 beats 9, v2.4 equals 2.4.0, 2.4.0-beta is below 2.4.1,
        // and 3 is above 2.99.
        val cmp = VersionChecker::compareVersions
        assertTrue(cmp("2.10.0", "2.9.9") > 0)
        assertEquals(0, cmp("v2.4", "2.4.0"))
        assertTrue(cmp("2.4.0-beta", "2.4.1") < 0)
        assertTrue(cmp("3", "2.99") > 0)
    }
}
