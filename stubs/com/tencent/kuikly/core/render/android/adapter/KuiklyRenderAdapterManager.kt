// Stand-in for Kuikly's render adapters (com.tencent.kuikly.core.render.android.adapter): the host's
// adapter slots and interfaces (image, font, thread, log, uncaught exception, router).
package com.tencent.kuikly.core.render.android.adapter

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.widget.ImageView

/** What an Image asks for: [src], and the size in px with the scale type when [needResize]. */
class HRImageLoadOption(
    val src: String,
    val needResize: Boolean,
    val requestWidth: Int,
    val requestHeight: Int,
    val scaleType: ImageView.ScaleType,
)

interface IKRImageAdapter {
    fun fetchDrawable(imageLoadOption: HRImageLoadOption, callback: (Drawable?) -> Unit)
}

interface IKRFontAdapter {
    fun getTypeface(fontFamily: String, result: (Typeface?) -> Unit)
}

interface IKRThreadAdapter {
    fun executeOnSubThread(task: () -> Unit)
}

interface IKRUncaughtExceptionHandlerAdapter {
    fun uncaughtException(throwable: Throwable)
}

interface IKRLogAdapter {
    fun i(tag: String, msg: String)
    fun e(tag: String, msg: String)
}

interface IKRRouterAdapter

object KuiklyRenderAdapterManager {
    var krImageAdapter: IKRImageAdapter? = null
    var krLogAdapter: IKRLogAdapter? = null
    var krUncaughtExceptionHandlerAdapter: IKRUncaughtExceptionHandlerAdapter? = null
    var krThreadAdapter: IKRThreadAdapter? = null
    var krRouterAdapter: IKRRouterAdapter? = null
    var krFontAdapter: IKRFontAdapter? = null
}
