package com.pritatec.app.platform

/** 已下载文件的一条记录。 */
internal data class StoredDownload(
    val fileKey: String,
    val mediaId: Long,
    val relativePath: String,
    val payload: String,
)
