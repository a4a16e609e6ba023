package com.pritatec.app

import com.pritatec.app.data.Song

/** 搜索结果行：分组后的行项目（header 或 song）。 */
data class SearchRow(
    val header: Boolean = false,
    val song: Song? = null,
    val source: String = "",
    val sourceName: String = "",
    val count: Int = 0,
    val degraded: Boolean = false,
    val error: String = "",
)
