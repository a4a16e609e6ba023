// Stand-in for Kuikly's Pager (com.tencent.kuikly.core.pager): the root node of a page, with its
// lifecycle (created, appear/disappear, pageWillDestroy), pagerData and back-press handler.
package com.tencent.kuikly.core.pager

import com.tencent.kuikly.core.base.BackPressCallback
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.Event
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import org.json.JSONObject

/** The start parameters ([params], read with optString) and the page size in dp. */
class PagerData(val params: JSONObject, val pageViewWidth: Float, val pageViewHeight: Float)

class BackPressHandler {
    private val callbacks = ArrayList<BackPressCallback>()
    fun addCallback(callback: BackPressCallback) { callbacks += callback }
    fun removeCallback(callback: BackPressCallback) { callbacks -= callback }

    /** Runs the most recently added callback; false when there is none. */
    internal fun handle(): Boolean {
        val callback = callbacks.lastOrNull() ?: return false
        callback.handleOnBackPressed()
        return true
    }
}

abstract class Pager : ViewContainer<ContainerAttr, Event>(ContainerAttr(), Event()) {
    var instanceId: String = ""
        internal set
    var pageName: String = ""
        internal set
    var pagerData = PagerData(JSONObject(), 0f, 0f)
        internal set
    val backPressHandler = BackPressHandler()

    open fun created() {}
    open fun pageDidAppear() {}
    open fun pageDidDisappear() {}
    open fun pageWillDestroy() {}
    abstract fun body(): ViewBuilder
}
