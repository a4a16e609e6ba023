/*
 * Kuikly uncaught-exception adapter that only logs the full stack trace at error level under the
 * MiliKuikly tag.
 */
package com.pritatec.android

import android.util.Log
import com.tencent.kuikly.core.render.android.adapter.IKRUncaughtExceptionHandlerAdapter

object MiliExceptionAdapter : IKRUncaughtExceptionHandlerAdapter {
    override fun uncaughtException(throwable: Throwable) {
        Log.e("MiliKuikly", throwable.stackTraceToString())
    }
}
