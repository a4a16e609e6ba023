/*
 * Bridges native calls into Kuikly. The first callKotlinMethod registers the page router and one
 * NativeBridge, and every call is then forwarded to BridgeManager by methodId. Native callbacks
 * travel back through the bridge's delegate to this entry's delegate.
 */
package com.tencent.kuikly.core.android

import com.pritatec.app.MiliPage
import com.tencent.kuikly.core.IKuiklyCoreEntry
import com.tencent.kuikly.core.manager.BridgeManager
import com.tencent.kuikly.core.nvi.NativeBridge

/**
 * Kuikly 核心入口类。该类作为 KuiklyCore库的统一入口类，负责页面与 NativeBridge 的注册。
 *
 * [delegate] Kuikly->Native 的调用代理。
 *
 * [callKotlinMethod] Native->Kotlin的统一调用入口。
 * 首次调用时注册页面与 NativeBridge，再按 methodId 转发给 BridgeManager。
 */
class KuiklyCoreEntry : IKuiklyCoreEntry {
    private var hadRegisterNativeBridge: Boolean = false

    override fun callKotlinMethod(methodId: Int, arg0: Any?, arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?, arg5: Any?) {
        // Setup runs once per instance, and the first call's arg0 must be a String because it is
        // the key the bridge is registered under.
        if (!hadRegisterNativeBridge) {
            triggerRegisterPages()
            hadRegisterNativeBridge = true
            NativeBridge.setContextThread(true)
            val nativeBridge = NativeBridge()
            nativeBridge.delegate = object : NativeBridge.NativeBridgeDelegate {
                override fun callNative(methodId: Int, arg0: Any?, arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?,
                                        arg5: Any?): Any? {
                    // delegate is read at call time, so it can be set after setup; while it is
                    // null, the call returns null.
                    return delegate?.callNative(methodId, arg0, arg1, arg2, arg3, arg4, arg5)
                }
            }
            BridgeManager.registerNativeBridge(arg0 as String, nativeBridge)
        }
        BridgeManager.callKotlinMethod(methodId, arg0, arg1, arg2, arg3, arg4, arg5)
    }

    /**
     * Kuikly -> Native 的调用代理。
     */
    override var delegate: IKuiklyCoreEntry.Delegate? = null

    override fun catchException(): Boolean {
        return BridgeManager.catchException
    }

    override fun triggerRegisterPages() {
        // 手动注册全部 page
        BridgeManager.registerPageRouter("mili") {
            MiliPage()
        }
    }
}
