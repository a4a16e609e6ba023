// Stand-in for Kuikly's render delegator (com.tencent.kuikly.core.render.android.expand): attaches a
// page to a host ViewGroup. It finds the core entry by class name (no compile-time link to the app),
// starts the page through callKotlinMethod and forwards resume, pause, back press and detach.
package com.tencent.kuikly.core.render.android.expand

import android.view.ViewGroup
import com.tencent.kuikly.core.IKuiklyCoreEntry
import com.tencent.kuikly.core.base.kuiklyLog
import com.tencent.kuikly.core.base.kuiklyReport
import com.tencent.kuikly.core.manager.BridgeManager
import org.json.JSONObject

interface KuiklyRenderViewBaseDelegatorDelegate

class KuiklyRenderViewBaseDelegator(private val delegate: KuiklyRenderViewBaseDelegatorDelegate) {
    private var entry: IKuiklyCoreEntry? = null
    /** This page's instance id ("" before onAttach). */
    var instanceId = ""
        private set

    fun onAttach(container: ViewGroup, contextCode: String, pageName: String, params: Map<String, Any>) {
        val core = try {
            Class.forName(CORE_ENTRY).getDeclaredConstructor().newInstance() as IKuiklyCoreEntry
        } catch (e: ReflectiveOperationException) {
            kuiklyLog("no core entry $CORE_ENTRY: $e", error = true)
            return
        }
        core.delegate = object : IKuiklyCoreEntry.Delegate {
            override fun callNative(methodId: Int, arg0: Any?, arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?, arg5: Any?): Any? = null
        }
        entry = core
        instanceId = (++instances).toString()
        val metrics = container.resources.displayMetrics
        val width = (if (container.width > 0) container.width else metrics.widthPixels) / metrics.density
        val height = (if (container.height > 0) container.height else metrics.heightPixels) / metrics.density
        call(BridgeManager.CREATE_INSTANCE, pageName, JSONObject(params), width, height)
    }

    fun onResume() = call(BridgeManager.RESUME_INSTANCE)
    fun onPause() = call(BridgeManager.PAUSE_INSTANCE)

    /** Runs the page's back-press callbacks; true when one handled it. */
    fun onBackPressed(): Boolean {
        var handled = false
        call(BridgeManager.BACK_PRESS, { result: Boolean -> handled = result })
        return handled
    }

    fun onDetach() {
        call(BridgeManager.DESTROY_INSTANCE)
        entry = null
    }

    private fun call(methodId: Int, arg1: Any? = null, arg2: Any? = null, arg3: Any? = null, arg4: Any? = null) {
        val core = entry ?: return
        try {
            core.callKotlinMethod(methodId, instanceId, arg1, arg2, arg3, arg4, null)
        } catch (t: Throwable) {
            kuiklyReport(t)
        }
    }

    private companion object {
        const val CORE_ENTRY = "com.tencent.kuikly.core.android.KuiklyCoreEntry"
        var instances = 0
    }
}
