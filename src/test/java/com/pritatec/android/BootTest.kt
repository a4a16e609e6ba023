/*
 * These Robolectric tests cover the app's start-up and shutdown. A launch with the example catalog
 * shows the four tabs and the core's charts. A launch without a catalog shows a boot error, and
 * its retry recovers once the catalog is installed. The back key closes open layers one per press
 * before it finishes the activity. Destroying the activity clears the bridge's current pager.
 */
package com.pritatec.android

import android.view.KeyEvent
import com.pritatec.android.MiliTest.installCatalog
import com.pritatec.android.MiliTest.launch
import com.pritatec.android.MiliTest.node
import com.pritatec.android.MiliTest.page
import com.pritatec.android.MiliTest.tap
import com.pritatec.android.MiliTest.waitFor
import com.pritatec.app.bootError
import com.pritatec.app.coreVersion
import com.pritatec.app.detailOpen
import com.pritatec.app.showAbout
import com.pritatec.app.showDownloads
import com.pritatec.app.showFavorites
import com.pritatec.app.showPlayer
import com.pritatec.app.showQueue
import com.pritatec.app.showSettings
import com.tencent.kuikly.core.manager.BridgeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BootTest {
    @Test
    fun bootsIntoTheFourTabsWithTheCoresCharts() {
        installCatalog()
        launch()
        listOf("榜单", "搜索", "音乐库", "我的").forEach { node(it) }
        node("热歌榜")
        // This is the version string the core reports when it serves the example catalog.
        assertEquals("1.8.0-example", page.coreVersion)
    }

    @Test
    fun failedBootShowsTheErrorAndRetryBootsOnceTheCatalogIsThere() {
        // Passing null installs no catalog, so the boot fails and the error text must name the
        // catalog.
        installCatalog(null)
        launch()
        node("暂时无法启动")
        // The error text is also the assertion's message, so a mismatch shows what the page
        // actually got.
        assertTrue(page.bootError, page.bootError.contains("catalog"))
        installCatalog()
        tap("重试")
        node("热歌榜")
    }

    @Test
    fun backClosesOneLayerAtATimeThenFinishes() {
        installCatalog()
        val activity = launch().get()
        node("热歌榜")
        // All seven layers are opened at once by setting page state directly, without tapping
        // through the UI.
        page.showPlayer = true; page.detailOpen = true; page.showAbout = true
        page.showSettings = true; page.showDownloads = true; page.showFavorites = true; page.showQueue = true
        // The list follows the order back must close the layers, queue first and player last: each
        // press closes exactly the next one.
        val open = listOf({ page.showQueue }, { page.showFavorites }, { page.showDownloads }, { page.showSettings },
            { page.showAbout }, { page.detailOpen }, { page.showPlayer })
        for (i in open.indices) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            waitFor { !open[i]() }
            // Every layer later in the list must still be open after this press.
            open.drop(i + 1).forEach { assertTrue(it()) }
        }
        // With every layer closed the activity is still alive; only the following back press
        // finishes it.
        assertFalse(activity.isFinishing)
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leavingTheActivityEndsThePage() {
        installCatalog()
        val controller = launch()
        node("热歌榜")
        // Runs the activity through its ending lifecycle; the page's end must leave
        // BridgeManager.currentPager null.
        controller.pause().stop().destroy()
        assertNull(BridgeManager.currentPager)
    }
}
