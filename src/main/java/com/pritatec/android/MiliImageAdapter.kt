/*
 * Loads images for Kuikly through Glide. It rewrites the source into a form Glide accepts,
 * optionally resizes and scales it, and passes the drawable, or null, to the callback.
 */
package com.pritatec.android

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.tencent.kuikly.core.render.android.adapter.HRImageLoadOption
import com.tencent.kuikly.core.render.android.adapter.IKRImageAdapter

class MiliImageAdapter(private val context: Context) : IKRImageAdapter {
    override fun fetchDrawable(imageLoadOption: HRImageLoadOption, callback: (Drawable?) -> Unit) {
        val src = imageLoadOption.src
        val input = when {
            src.startsWith("assets://") -> "file:///android_asset/${src.removePrefix("assets://")}"
            src.startsWith("file://") -> src.removePrefix("file://")
            else -> src
        }
        val request = Glide.with(context).asDrawable().load(input)
        if (imageLoadOption.needResize) {
            // Only centre-crop and fit-centre map to Glide transforms. Other scale types are
            // loaded at the requested size with no transform.
            request.override(imageLoadOption.requestWidth, imageLoadOption.requestHeight)
            when (imageLoadOption.scaleType) {
                ImageView.ScaleType.CENTER_CROP -> request.centerCrop()
                ImageView.ScaleType.FIT_CENTER -> request.fitCenter()
                else -> Unit
            }
        }
        // onLoadCleared also reports null, so the callback can fire a second time with null after
        // a successful load once Glide clears the target.
        request.into(object : CustomTarget<Drawable>() {
            override fun onResourceReady(
                resource: Drawable,
                transition: Transition<in Drawable>?,
            ) = callback(resource)

            override fun onLoadCleared(placeholder: Drawable?) = callback(null)
            override fun onLoadFailed(errorDrawable: Drawable?) = callback(null)
        })
    }
}
