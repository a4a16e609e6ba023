/*
 * Holds timed lyric lines and finds the line for a playback position; the binary search needs
 * lines sorted by startMs ascending.
 */
package com.pritatec.app.data

/** 歌词（原词/翻译成对）。 */
data class Lyric(
    val lines: List<LyricLine> = emptyList(),
    val origin: String = "",
    /** 是否带逐字时间。 */
    val hasWordTiming: Boolean = false,
) {
    /** 当前播放位置对应的行下标（由小到大二分），位置早于首行时为 -1。 */
    fun indexAt(positionMs: Long): Int {
        if (lines.isEmpty()) return -1
        var lo = 0
        var hi = lines.size - 1
        var ans = -1
        while (lo <= hi) {
            val mid = (lo + hi) / 2
            // Keeps the last line starting at or before the position, so starts 0, 5000, 9000 with
            // position 6000 give index 1.
            if (lines[mid].startMs <= positionMs) {
                ans = mid
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        return ans
    }
}
