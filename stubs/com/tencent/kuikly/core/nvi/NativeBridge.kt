// Stand-in for Kuikly's NativeBridge (com.tencent.kuikly.core.nvi): the page's channel to the native
// side; kept per instance by BridgeManager (nothing here draws, so pages send it nothing).
package com.tencent.kuikly.core.nvi

open class NativeBridge {
    var delegate: NativeBridgeDelegate? = null

    fun callNative(methodId: Int, arg0: Any? = null, arg1: Any? = null, arg2: Any? = null, arg3: Any? = null,
                   arg4: Any? = null, arg5: Any? = null): Any? =
        delegate?.callNative(methodId, arg0, arg1, arg2, arg3, arg4, arg5)

    interface NativeBridgeDelegate {
        fun callNative(methodId: Int, arg0: Any?, arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?, arg5: Any?): Any?
    }

    companion object {
        /** Whether calls come on the page's own thread (recorded only). */
        var isContextThread = false
            private set
        fun setContextThread(value: Boolean) { isContextThread = value }
    }
}
