/*
 * Describes a published release with its version, notes and URLs; most fields default to empty
 * strings.
 */
package com.pritatec.app.data

data class RemoteVersion(
    val version: String,
    val name: String = "",
    val notes: String = "",
    val pageUrl: String = "https://gitee.com/example-user/example-app/releases",
    val downloadUrl: String = "",
    val publishedAt: String = "",
    val source: String = "gitee",
)
