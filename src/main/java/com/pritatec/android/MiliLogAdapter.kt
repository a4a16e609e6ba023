/*
 * Forwards the render layer's info and error log lines to Android's Log, under the caller's tag.
 */
package com.pritatec.android

import android.util.Log
import com.tencent.kuikly.core.render.android.adapter.IKRLogAdapter

object MiliLogAdapter : IKRLogAdapter {
    override fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    override fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
