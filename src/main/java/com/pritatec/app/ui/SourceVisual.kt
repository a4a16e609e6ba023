package com.pritatec.app.ui

/** 音源统一身份（色值 + 文字标）。 */
data class SourceVisual(val label: String, val short: String, val color: Long)
