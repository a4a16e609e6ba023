/*
 * Holds the dark theme's ARGB values as raw constants and wraps most of them in Kuikly Color
 * objects through accessor functions.
 */
package com.pritatec.app.ui

import com.tencent.kuikly.core.base.Color

/** 设计 token（ARGB 色值）。 */
object MiliColors {
    const val BG = 0xFF0B0F17
    const val SURFACE = 0xFF121826
    const val ELEVATED = 0xFF1A2334
    const val ELEVATED_2 = 0xFF243047
    const val TEXT = 0xFFF3F6FC
    const val TEXT_2 = 0xFFA8B3C7
    const val TEXT_3 = 0xFF6F7D95
    const val ACCENT = 0xFF7C6CFF
    const val ACCENT_SOFT = 0x337C6CFF
    const val BORDER = 0x24FFFFFF

    fun bg() = Color(BG)
    fun surface() = Color(SURFACE)
    fun elevated() = Color(ELEVATED)
    fun elevated2() = Color(ELEVATED_2)
    fun text() = Color(TEXT)
    fun text2() = Color(TEXT_2)
    fun text3() = Color(TEXT_3)
    fun accent() = Color(ACCENT)
    /**
     * 0x24FFFFFF fits in an Int, so BORDER is an Int constant and has to be widened to Long for
     * Color.
     */
    fun border() = Color(BORDER.toLong())
}
