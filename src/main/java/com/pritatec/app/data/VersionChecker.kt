package com.pritatec.app.data

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/** 版本检测：向 gitee 发行版接口取最新发行版，与客户端版本比较。 */
object VersionChecker {
    /**
     * The releases API of the app's gitee repo; `/releases/latest` is appended. The system property
     * `mili.release.baseUrl` (or assigning this) points it elsewhere, e.g. at a loopback server.
     */
    @Volatile
    var baseUrl: String = System.getProperty("mili.release.baseUrl")
        ?: "https://gitee.com/api/v5/repos/example-user/example-app"

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    suspend fun check(clientVersion: String): VersionCheck {
        val (status, raw) = try {
            HttpClient {
                install(HttpTimeout) {
                    requestTimeoutMillis = 15_000
                    connectTimeoutMillis = 8_000
                    socketTimeoutMillis = 15_000
                }
            }.use { client ->
                val response = client.get("${baseUrl.trimEnd('/')}/releases/latest") {
                    header("Accept", "application/json")
                }
                response.status to response.bodyAsText()
            }
        } catch (e: Exception) {
            return VersionCheck(VersionStatus.ERROR, message = "检查更新失败：${e.message ?: "网络错误"}")
        }
        // A repo without releases answers 404, or 200 with an empty body or `null`.
        if (status.value == 404) return VersionCheck(VersionStatus.NO_RELEASE)
        if (!status.isSuccess()) return VersionCheck(VersionStatus.ERROR, message = "检查更新失败（HTTP ${status.value}）")
        if (raw.isBlank()) return VersionCheck(VersionStatus.NO_RELEASE)
        val element = runCatching { json.parseToJsonElement(raw) }.getOrNull()
        if (element is JsonNull) return VersionCheck(VersionStatus.NO_RELEASE)
        val release = element as? JsonObject
            ?: return VersionCheck(VersionStatus.ERROR, message = "检查更新失败：发布信息无法解析")
        val tag = release.str("tag_name").trim()
        if (tag.isBlank()) return VersionCheck(VersionStatus.NO_RELEASE)
        val remote = RemoteVersion(
            version = tag.trimStart('v', 'V'),
            name = release.str("name"),
            notes = release.str("body"),
            // Gitee lists the source archives among the assets too; only an APK is offered.
            downloadUrl = release.arr("assets").mapNotNull { it.objOrNull() }
                .firstOrNull { it.str("name").endsWith(".apk", ignoreCase = true) }
                ?.str("browser_download_url").orEmpty(),
            publishedAt = release.str("created_at"),
        )
        return if (compareVersions(remote.version, clientVersion) > 0) {
            VersionCheck(VersionStatus.UPDATE_AVAILABLE, remote)
        } else {
            VersionCheck(VersionStatus.UP_TO_DATE, remote)
        }
    }

    /** Compares dotted versions part by part as numbers; "2.10" > "2.9", "v2.4" == "2.4.0". */
    internal fun compareVersions(a: String, b: String): Int {
        val pa = versionParts(a)
        val pb = versionParts(b)
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val diff = pa.getOrElse(i) { 0 }.compareTo(pb.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }

    // Each part counts by its leading digits, so "0-beta" reads as 0.
    private fun versionParts(version: String): List<Long> =
        version.trim().trimStart { !it.isDigit() }.split('.')
            .map { part -> part.takeWhile { it.isDigit() }.toLongOrNull() ?: 0L }
}
