// Stand-in for Kuikly's BridgeManager (com.tencent.kuikly.core.manager): page routes, native
// bridges per instance, and the native -> Kotlin calls that create, resume, pause, back-press and
// destroy pages. Tests reach the live page through [currentPager].
package com.tencent.kuikly.core.manager

import com.tencent.kuikly.core.base.kuiklyGuard
import com.tencent.kuikly.core.base.kuiklyLog
import com.tencent.kuikly.core.nvi.NativeBridge
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.pager.PagerData
import com.tencent.kuikly.core.reactive.Reactive
import org.json.JSONObject

object BridgeManager {
    /** arg0 instance id, arg1 page name, arg2 params (JSONObject), arg3/arg4 page width/height (dp). */
    const val CREATE_INSTANCE = 1
    const val RESUME_INSTANCE = 2
    const val PAUSE_INSTANCE = 3
    /** arg1: a (Boolean) -> Unit told whether a back-press callback handled it. */
    const val BACK_PRESS = 4
    const val DESTROY_INSTANCE = 5

    /** Whether page exceptions are caught (they go to the uncaught-exception adapter). */
    var catchException = true
    private val routers = HashMap<String, () -> Pager>()
    private val bridges = HashMap<String, NativeBridge>()
    /** Live pages by instance id. */
    val pagers = LinkedHashMap<String, Pager>()
    /** The most recently created page that is not destroyed yet. */
    val currentPager: Pager? get() = pagers.values.lastOrNull()

    fun registerPageRouter(pageName: String, creator: () -> Pager) { routers[pageName] = creator }
    fun registerNativeBridge(instanceId: String, bridge: NativeBridge) { bridges[instanceId] = bridge }

    fun callKotlinMethod(methodId: Int, arg0: Any?, arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?, arg5: Any?) {
        val id = arg0 as String
        if (methodId == CREATE_INSTANCE) {
            create(id, arg1 as String, arg2 as? JSONObject ?: JSONObject(), arg3 as? Float ?: 0f, arg4 as? Float ?: 0f)
        } else {
            val pager = pagers[id] ?: return
            when (methodId) {
                RESUME_INSTANCE -> kuiklyGuard { pager.pageDidAppear() }
                PAUSE_INSTANCE -> kuiklyGuard { pager.pageDidDisappear() }
                BACK_PRESS -> {
                    var handled = false
                    kuiklyGuard { handled = pager.backPressHandler.handle() }
                    @Suppress("UNCHECKED_CAST")
                    (arg1 as? (Boolean) -> Unit)?.invoke(handled)
                }
                DESTROY_INSTANCE -> {
                    kuiklyGuard { pager.pageWillDestroy() }
                    pager.dispose()
                    pagers.remove(id)
                    bridges.remove(id)
                    kuiklyLog("page ${pager.pageName} ($id) destroyed")
                }
            }
        }
        Reactive.flush()
    }

    private fun create(id: String, pageName: String, params: JSONObject, width: Float, height: Float) {
        val pager = routers[pageName]?.invoke()
        if (pager == null) {
            kuiklyLog("no page registered for route '$pageName'", error = true)
            return
        }
        pager.instanceId = id
        pager.pageName = pageName
        pager.pagerData = PagerData(params, width, height)
        pagers[id] = pager
        kuiklyGuard { pager.created() }
        Reactive.untracked { kuiklyGuard { pager.body().invoke(pager) } }
        kuiklyLog("page $pageName ($id) created, ${width}x$height dp")
    }
}
