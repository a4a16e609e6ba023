package com.pritatec.android

import android.os.Looper
import androidx.media3.common.Player
import com.pritatec.app.MiliPage
import com.pritatec.app.platform.AndroidPlatform
import com.pritatec.app.platform.PlaybackHolder
import com.pritatec.core.mobile.Core
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.manager.BridgeManager
import java.io.File
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app as Android does, on the example catalog, and waits on the page as a user would. */
object MiliTest {
    val catalog = File("src/test/resources/catalog")
    val coreDir: File get() = File(RuntimeEnvironment.getApplication().filesDir, "core")

    /** Copies [from] into the app's files/core, after ending the core and player of an earlier test. */
    fun installCatalog(from: File? = catalog) {
        val field = AndroidPlatform::class.java.getDeclaredField("core").apply { isAccessible = true }
        (field.get(AndroidPlatform) as Core?)?.stop()
        field.set(AndroidPlatform, null)
        // The player outlives the page as in one process; a new process would start it afresh.
        runCatching {
            PlaybackHolder.player.run {
                stop(); clearMediaItems(); playWhenReady = false; shuffleModeEnabled = false; repeatMode = Player.REPEAT_MODE_OFF
            }
        }
        coreDir.deleteRecursively()
        from?.copyRecursively(coreDir)
    }

    private var launchedIn: Any? = null

    fun launch(): ActivityController<MainActivity> {
        // Robolectric doesn't end a test's activities: the first launch of a test drops earlier tests' pages.
        if (launchedIn !== RuntimeEnvironment.getApplication()) BridgeManager.pagers.clear()
        launchedIn = RuntimeEnvironment.getApplication()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { waitFor { page.bootState != 0 } }
    }

    val page: MiliPage get() = BridgeManager.currentPager as MiliPage

    /** Idles the main looper, with real time for network and IO threads, until [done] holds. */
    fun waitFor(seconds: Int = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out; page shows: ${page.texts()}")
            Thread.sleep(20)
        }
    }

    /** Waits until a node with [text] (or that accessibility label) shows, and returns it. */
    fun node(text: String, exact: Boolean = true): DeclarativeBaseView<*, *> {
        var found: DeclarativeBaseView<*, *>? = null
        waitFor { found = page.byText(text, exact) ?: page.byAccessibility(text, exact); found != null }
        return found!!
    }

    fun tap(text: String, exact: Boolean = true) {
        node(text, exact).click()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
