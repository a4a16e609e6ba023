package com.pritatec.app.data

/** 热搜关键词列表。 */
data class HotSearch(val keywords: List<HotKeyword> = emptyList())
