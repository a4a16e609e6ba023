package com.pritatec.app.data

/** 一次版本检测的结果。 */
data class VersionCheck(
    val status: VersionStatus,
    val remote: RemoteVersion? = null,
    val message: String = ""
)
