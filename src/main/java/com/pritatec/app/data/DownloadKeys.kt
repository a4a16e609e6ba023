/*
 * Builds identity keys for downloaded media from a media id plus its directory under shared
 * storage, normalizing paths so "/Music" and "Music/" give the same key.
 */
package com.pritatec.app.data

object DownloadKeys {
    fun normalizeRelativePath(path: String): String {
        val normalized = path.trim().trimStart('/')
        if (normalized.isEmpty()) return ""
        return if (normalized.endsWith("/")) normalized else "$normalized/"
    }

    fun relativePathFromAbsolute(path: String): String {
        val normalized = path.replace('\\', '/')
        val roots = listOf(
            "/storage/emulated/0/",
            "/sdcard/",
            "/mnt/sdcard/",
        )
        for (root in roots) {
            if (normalized.startsWith(root)) {
                // For example, "/sdcard/Music/a.mp3" gives "Music/", while a file directly under
                // the root leaves no '/', so the directory becomes empty.
                return normalizeRelativePath(normalized.removePrefix(root).substringBeforeLast('/', ""))
            }
        }
        return ""
    }

    fun key(mediaId: Long, relativePath: String, absolutePath: String, fallback: String): String {
        if (mediaId > 0) {
            val dir = normalizeRelativePath(relativePath.ifBlank { relativePathFromAbsolute(absolutePath) })
            return "$mediaId:$dir"
        }
        return fallback
    }

    fun fileName(path: String): String = path.substringAfterLast('/').trim()
}
