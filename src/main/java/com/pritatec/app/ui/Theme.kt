/*
 * Resolves a source key to its label, short mark and brand color, and formats durations and counts
 * for display.
 */
package com.pritatec.app.ui

val SOURCE_VISUALS: Map<String, SourceVisual> = mapOf(
    "netease" to SourceVisual("网易云", "网", 0xFFC20C0C),
    "qq" to SourceVisual("QQ音乐", "Q", 0xFF31C27C),
    "kugou" to SourceVisual("酷狗", "酷", 0xFF2CA2F9),
    "kuwo" to SourceVisual("酷我", "我", 0xFFD9A400),
    "migu" to SourceVisual("咪咕", "咪", 0xFFE60026),
    "qianqian" to SourceVisual("千千", "千", 0xFF2B7DE9),
    "soda" to SourceVisual("汽水", "汽", 0xFF8B7CFF),
    "5sing" to SourceVisual("5sing", "5", 0xFF6B7280),
    "fivesing" to SourceVisual("5sing", "5", 0xFF6B7280),
    "jamendo" to SourceVisual("Jamendo", "J", 0xFF6B7280),
    "joox" to SourceVisual("JOOX", "X", 0xFF00C3A5),
    "bilibili" to SourceVisual("B站", "B", 0xFFFB7299),
    "local" to SourceVisual("本地", "本", 0xFF6B7280),
)

/**
 * A null key is looked up as the empty string and misses. An unknown key falls back to a grey
 * visual labelled with the key itself, or with 未知 when the key is null or blank.
 */
fun sourceVisual(source: String?): SourceVisual =
    SOURCE_VISUALS[source ?: ""] ?: SourceVisual(source?.ifBlank { null } ?: "未知", "?", 0xFF6B7280)

/** mm:ss 格式化（毫秒入参）。 */
fun formatMs(ms: Long): String {
    if (ms <= 0) return "00:00"
    // Converts to whole seconds by truncation: 65999 ms gives 65, then 1 and 5, so "01:05".
    // Minutes are not capped at 59.
    val total = ms / 1000
    val m = total / 60
    val s = total % 60
    return "${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}"
}

/** 万/亿 缩写，1234 → 1234；12000 → 1.2万；230000000 → 2.3亿。 */
fun formatCount(value: Int): String = when {
    value >= 100000000 -> "${value / 100000000}.${(value % 100000000) / 10000000}亿"
    // Keeps one decimal by truncation, not rounding: 19999 gives 1 and 9999/1000 = 9, so 1.9万.
    value >= 10000 -> "${value / 10000}.${(value % 10000) / 1000}万"
    else -> "$value"
}
