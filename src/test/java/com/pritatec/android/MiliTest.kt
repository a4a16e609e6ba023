package com.pritatec.android

import android.os.Looper
import androidx.media3.common.Player
import com.bumptech.glide.Glide
import com.pritatec.app.MiliPage
import com.pritatec.app.platform.AndroidAudioPlayer
import com.pritatec.app.platform.AndroidPlatform
import com.pritatec.app.platform.PlaybackHolder
import com.pritatec.core.mobile.Core
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.manager.BridgeManager
import com.tencent.kuikly.core.render.android.adapter.KuiklyRenderAdapterManager
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.cancel
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app as Android does, on the example catalog, and waits on the page as a user would. */
object MiliTest {
    val catalog = File("src/test/resources/catalog")
    val coreDir: File get() = File(RuntimeEnvironment.getApplication().filesDir, "core")

    /** Copies [from] into the app's files/core, after ending the pages, core and player of an earlier test. */
    fun installCatalog(from: File? = catalog) {
        endEarlierTest()
        val core = field(AndroidPlatform, "core")
        (core.get(AndroidPlatform) as Core?)?.stop()
        core.set(AndroidPlatform, null)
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

    /**
     * Robolectric doesn't end a test's activities: a test's first step ends earlier tests' pages as
     * the end of their process would, so that none of their work saves into this test's app.
     */
    private fun endEarlierTest() {
        val app = RuntimeEnvironment.getApplication()
        if (launchedIn === app) return
        launchedIn = app
        BridgeManager.pagers.values.forEach { (it as MiliPage).scope.cancel() }
        BridgeManager.pagers.clear()
        // Robolectric drops every looper's messages between tests, the player's own among them: this
        // test's process gets a new player and audio engine. (The old player can't be released: its
        // app, which holds its receiver, is gone.)
        PlaybackHolder.player.stop()
        (field(PlaybackHolder, "initialized").get(PlaybackHolder) as AtomicBoolean).set(false)
        PlaybackHolder.init(app)
        val engine = field(AndroidPlatform, "audioEngine\$delegate").get(AndroidPlatform)
        field(engine, "_value").set(engine, AndroidAudioPlayer())
        // Glide and the image and font adapters hold the earlier app: this one's MainActivity makes its own.
        Glide.tearDown()
        KuiklyRenderAdapterManager.run { krImageAdapter = null; krFontAdapter = null }
    }

    private fun field(of: Any, name: String) = of.javaClass.getDeclaredField(name).apply { isAccessible = true }

    fun launch(): ActivityController<MainActivity> {
        endEarlierTest()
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
