// Stand-in for Kuikly's core entry interface (com.tencent.kuikly.core.IKuiklyCoreEntry): what the
// render side calls on the app's KuiklyCoreEntry, found by class name.
package com.tencent.kuikly.core

interface IKuiklyCoreEntry {
    /** Native -> Kotlin; see BridgeManager for the method ids. */
    fun callKotlinMethod(methodId: Int, arg0: Any?, arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?, arg5: Any?)
    var delegate: Delegate?
    fun catchException(): Boolean
    fun triggerRegisterPages()

    /** Kotlin -> native. */
    interface Delegate {
        fun callNative(methodId: Int, arg0: Any?, arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?, arg5: Any?): Any?
    }
}
