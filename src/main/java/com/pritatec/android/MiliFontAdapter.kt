/*
 * Gives Kuikly the MaterialIcons typeface, loaded once from a bundled asset. Every other family
 * gets null, and MaterialIcons also gets null if the asset fails to load.
 */
package com.pritatec.android

import android.content.Context
import android.graphics.Typeface
import com.tencent.kuikly.core.render.android.adapter.IKRFontAdapter

class MiliFontAdapter(private val context: Context) : IKRFontAdapter {
    private val iconTypeface: Typeface? by lazy {
        runCatching { Typeface.createFromAsset(context.assets, "fonts/material_icons.otf") }.getOrNull()
    }

    override fun getTypeface(fontFamily: String, result: (Typeface?) -> Unit) {
        result(if (fontFamily == "MaterialIcons") iconTypeface else null)
    }
}
