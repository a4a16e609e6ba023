/*
 * These tests check the host adapters the activity installs into the Kuikly render layer. They
 * cover images from the served covers, the icon font, and the logging of an uncaught page error.
 * They also check that a recreated activity keeps the very same adapter instances. Two tests go
 * through the launched page, while two drive MiliImageAdapter and MiliFontAdapter directly on the
 * test application. Pixel colours and Robolectric's font description are checked instead of the
 * screen.
 */
package com.pritatec.android

import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView.ScaleType
import com.bumptech.glide.Glide
import com.pritatec.android.MiliTest.catalog
import com.pritatec.android.MiliTest.installCatalog
import com.pritatec.android.MiliTest.launch
import com.pritatec.android.MiliTest.node
import com.pritatec.android.MiliTest.page
import com.pritatec.android.MiliTest.tap
import com.pritatec.android.MiliTest.waitFor
import com.pritatec.app.lyricTranslation
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.render.android.adapter.HRImageLoadOption
import com.tencent.kuikly.core.render.android.adapter.KuiklyRenderAdapterManager
import com.tencent.kuikly.core.views.ImageView
import com.tencent.kuikly.core.views.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTypeface

@RunWith(RobolectricTestRunner::class)
class HostAdaptersTest {
    /**
     * Read on each use, since Robolectric gives every test a new application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    // The example catalog's covers are single-colour images.
    private val orange = 0xFFE67828.toInt()
    /**
     * These are the colours at pixel (0, 0) of morning.png and rain.png.
     */
    private val blue = 0xFF285AC8.toInt()

    /**
     * Polls the subtree under the given view until an ImageView whose src contains file has a
     * drawable, then returns that drawable's bitmap; the cast expects a BitmapDrawable.
     */
    private fun drawn(under: DeclarativeBaseView<*, *>, file: String): Bitmap {
        var image: ImageView? = null
        waitFor {
            image = under.findAll { it is ImageView && (it.attrs["src"] as String).contains(file) }
                .map { it as ImageView }.firstOrNull { it.drawable != null }
            image != null
        }
        return (image!!.drawable as BitmapDrawable).bitmap
    }

    /**
     * Robolectric records the family name a typeface was built from, which for an asset font is
     * its asset path, as the assertions show.
     */
    private fun fontFile(typeface: Typeface?) = (shadowOf(typeface) as ShadowTypeface).fontDescription.familyName

    @Test
    fun coversOnTheChartsAndThePlayerArriveAsTheServedImages() {
        installCatalog()
        launch()
        node("热歌榜")
        assertEquals(orange, drawn(page, "morning.png").getPixel(0, 0))
        tap("酷我音乐"); tap("飙升榜"); tap("播放 雨天，蓝港")
        // The player's album cover shows rain.png, the cover of the kuwo song being played.
        assertEquals(blue, drawn(node("专辑封面"), "rain.png").getPixel(0, 0))
        // The first text view in the MaterialIcons family must use the bundled icon font.
        val glyph = page.find { it is TextView && it.attrs["fontFamily"] == "MaterialIcons" } as TextView
        assertEquals("fonts/material_icons.otf", fontFile(glyph.typeface))
    }

    @Test
    fun imageAdapterLoadsEachKindOfSourceAndGivesNullOnFailure() {
        Glide.tearDown() // Glide outlives a test's application; start it on this one.
        val adapter = MiliImageAdapter(app)
        fun load(src: String, width: Int = 0, height: Int = 0): Bitmap? {
            val got = ArrayList<Drawable?>()
            // Requests src, asking for a resize only when a width is given, and collects whatever
            // the callback delivers, null included.
            adapter.fetchDrawable(HRImageLoadOption(src, width > 0, width, height, ScaleType.CENTER_CROP)) { got += it }
            waitFor { got.isNotEmpty() }
            // A null drawable gives a null bitmap, which is how a failed load is reported.
            return (got.first() as BitmapDrawable?)?.bitmap
        }
        val morning = File(catalog, "covers/morning.png").copyTo(File(app.filesDir, "morning.png"), true)
        // The 8 × 8 cover loads at its own size; a 20 × 10 request scales it to exactly that size.
        load("file://${morning.path}")!!.run { assertEquals(listOf(8, 8, orange), listOf(width, height, getPixel(0, 0))) }
        load("file://${morning.path}", 20, 10)!!.run { assertEquals(listOf(20, 10), listOf(width, height)) }
        // An asset of the framework's (512 × 128), read through the app's assets.
        load("assets://images/android-logo-mask.png")!!.run { assertEquals(listOf(512, 128), listOf(width, height)) }
        val content = Uri.parse("content://com.pritatec.test.covers/rain")
        // Robolectric's content resolver serves rain.png for this content URI.
        shadowOf(app.contentResolver).registerInputStreamSupplier(content) { File(catalog, "covers/rain.png").inputStream() }
        assertEquals(blue, load(content.toString())!!.getPixel(0, 0))
        // A file that does not exist yields null rather than an error.
        assertNull(load("file://${app.filesDir}/missing.png"))
    }

    @Test
    fun fontAdapterGivesTheIconAssetForMaterialIconsOnly() {
        val fonts = MiliFontAdapter(app)
        val got = LinkedHashMap<String, Typeface?>()
        // Only the exact-case MaterialIcons family gets the icon font; the lowercase name and
        // other families get null.
        listOf("MaterialIcons", "materialicons", "sans-serif").forEach { family -> fonts.getTypeface(family) { got[family] = it } }
        assertEquals("fonts/material_icons.otf", fontFile(got["MaterialIcons"]))
        assertEquals(listOf(null, null), listOf(got["materialicons"], got["sans-serif"]))
    }

    @Test
    fun anUncaughtPageErrorIsLoggedWithItsStackAndTheAppGoesOn() {
        installCatalog()
        launch()
        tap("我的标签"); tap("播放与歌词")
        // The Switch sits two levels above the translation setting's title.
        val switch = node("显示歌词翻译").parent!!.parent!!.find { it.type == "Switch" }!!
        // Page code handed a value it can't take throws inside the page.
        assertTrue(switch.fire("switchOnChanged", "yes"))
        assertTrue(ShadowLog.getLogsForTag("MiliKuikly").any { it.msg.startsWith("java.lang.ClassCastException") && "\tat " in it.msg })
        assertTrue(ShadowLog.getLogsForTag("KuiklyStandIn").any { it.msg.startsWith("page code threw java.lang.ClassCastException") })
        // The page keeps working afterwards: a proper switch change turns translation off.
        switch.switchTo(false)
        assertFalse(page.lyricTranslation)
    }

    @Test
    fun aRecreatedActivityKeepsTheInstalledAdapters() {
        installCatalog()
        val activity = launch()
        // Reads the six adapter slots the render layer holds.
        fun installed() = KuiklyRenderAdapterManager.run {
            listOf(krImageAdapter, krFontAdapter, krLogAdapter, krUncaughtExceptionHandlerAdapter, krThreadAdapter, krRouterAdapter)
        }
        val first = installed()
        assertEquals(listOf(MiliImageAdapter::class, MiliFontAdapter::class, MiliLogAdapter::class, MiliExceptionAdapter::class,
            MiliThreadAdapter::class, MiliRouterAdapter::class), first.map { it!!::class })
        activity.recreate()
        node("热歌榜")
        // After recreate every slot must hold the same instance, compared by identity.
        assertTrue(first.zip(installed()).all { (a, b) -> a === b })
    }
}
