/*
 * Hosts the Kuikly-rendered UI in an edge-to-edge activity. onCreate registers the activity with
 * AndroidPlatform and starts playback. It then makes the system bars transparent, installs the
 * render adapters, builds a root FrameLayout padded by the system-bar insets, and attaches the
 * Kuikly delegator to that root. Later lifecycle callbacks forward resume, pause and detach to the
 * delegator. A Back key-up goes to the delegator unless the keyboard is showing. Adapters are
 * installed before onAttach, so they are in place when the page starts rendering.
 */
package com.pritatec.android

import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.pritatec.app.platform.AndroidPlatform
import com.tencent.kuikly.core.render.android.adapter.KuiklyRenderAdapterManager
import com.tencent.kuikly.core.render.android.expand.KuiklyRenderViewBaseDelegator
import com.tencent.kuikly.core.render.android.expand.KuiklyRenderViewBaseDelegatorDelegate

class MainActivity : ComponentActivity() {

    /**
     * Created in onCreate, and every later callback here relies on that having happened.
     */
    private lateinit var delegator: KuiklyRenderViewBaseDelegator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidPlatform.attachActivity(this)
        AndroidPlatform.startPlaybackService()

        // Content draws behind the status and navigation bars, and the inset listener below pads
        // it back out.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        window.decorView.apply {
            WindowInsetsControllerCompat(window, this).apply {
                // False gives light bar icons, suiting the dark root background.
                isAppearanceLightStatusBars = false
                isAppearanceLightNavigationBars = false
            }
        }

        installAdapters()

        val rootView = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            // This colour also shows in the padded strips behind the transparent bars.
            setBackgroundColor(Color.rgb(14, 14, 17))
        }
        // Padding matches the bar sizes, for example a 63 px status bar gives 63 px top padding.
        // The insets are returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, insets ->
            val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom)
            insets
        }
        setContentView(rootView)
        // Asks for an inset dispatch so the padding is applied once the view is attached.
        ViewCompat.requestApplyInsets(rootView)

        // The empty object keeps every default implementation of the delegate interface.
        delegator = KuiklyRenderViewBaseDelegator(object : KuiklyRenderViewBaseDelegatorDelegate {})
        delegator.onAttach(
            rootView,
            "",
            "mili",
            mapOf(
                "statusBarHeight" to statusBarHeightDp(),
                "appVersion" to "2.4.0",
            ),
        )

        AndroidPlatform.requestNotificationPermission()
    }

    override fun onResume() {
        super.onResume()
        delegator.onResume()
    }

    override fun onPause() {
        super.onPause()
        delegator.onPause()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Let the IME consume Back first; otherwise route to the Kuikly back handler.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            // This is null when the decor view has no insets yet, which is treated as the keyboard
            // being hidden.
            val insets = ViewCompat.getRootWindowInsets(window.decorView)
            val imeVisible = insets?.isVisible(WindowInsetsCompat.Type.ime()) ?: false
            // Back is consumed only when the delegator reports it handled. Key-down events and
            // unhandled key-ups fall through to super, which keeps default Back behaviour.
            if (!imeVisible && delegator.onBackPressed()) {
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        // Detaches while the activity is still valid, mirroring onAttach in onCreate.
        delegator.onDetach()
        super.onDestroy()
    }

    /**
     * Each slot is filled only while it is null, so adapters set earlier, for example by a
     * previous activity instance, are kept. The context-taking adapters get applicationContext
     * rather than this activity.
     */
    private fun installAdapters() {
        KuiklyRenderAdapterManager.run {
            if (krImageAdapter == null) krImageAdapter = MiliImageAdapter(applicationContext)
            if (krLogAdapter == null) krLogAdapter = MiliLogAdapter
            if (krUncaughtExceptionHandlerAdapter == null) krUncaughtExceptionHandlerAdapter = MiliExceptionAdapter
            if (krThreadAdapter == null) krThreadAdapter = MiliThreadAdapter()
            if (krRouterAdapter == null) krRouterAdapter = MiliRouterAdapter()
            if (krFontAdapter == null) krFontAdapter = MiliFontAdapter(applicationContext)
        }
    }

    /**
     * Looks up the platform status_bar_height dimen by name and converts it to dp. For example, 63
     * px at density 2.625 gives 24. A missing resource (id 0) gives 0.
     */
    private fun statusBarHeightDp(): Float {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        val heightPx = if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
        return heightPx.toFloat() / resources.displayMetrics.density
    }
}
