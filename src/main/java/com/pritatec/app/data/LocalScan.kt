package com.pritatec.app.data

/** 一次本地扫描的结果：曲目 + 可展示的错误提示 + 是否权限被拒。 */
data class LocalScan(
    val tracks: List<LocalTrack> = emptyList(),
    val error: String = "",
    val permissionDenied: Boolean = false,
)
