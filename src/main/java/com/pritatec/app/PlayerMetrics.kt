/*
 * Sizes and layout flag that a player layout reads.
 */
package com.pritatec.app

data class PlayerMetrics(
    val wide: Boolean,
    val coverSize: Float,
    val lyricLineHeight: Float,
    val lyricFontSize: Float,
)
