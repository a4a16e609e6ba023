/*
 * Describes one on-device track and derives display text, a duration label and a Song from its
 * fields.
 */
package com.pritatec.app.data

/**
 * 一首本地曲目，可通过 [asSong] 转成 [Song]。
 */
data class LocalTrack(
    val id: Long,
    val title: String,
    val artist: String = "",
    val album: String = "",
    val durationSec: Int = 0,
    /** 曲目 URI。 */
    val uri: String,
    /** 专辑封面 URI，可为空串。 */
    val coverUri: String = "",
    val sizeBytes: Long = 0,
    /** 相对路径（如 Music/xx/）；path 为完整路径串。 */
    val relativePath: String = "",
    val path: String = "",
    val dateAdded: Long = 0,
) {
    /**
     * A blank title or artist falls back to a fixed placeholder label.
     */
    val displayTitle: String get() = title.ifBlank { "未知曲目" }
    val displayArtist: String get() = artist.ifBlank { "未知艺术家" }

    val durationLabel: String
        get() {
            // A zero or negative duration shows a dash placeholder instead of 0:00.
            if (durationSec <= 0) return "--:--"
            val m = durationSec / 60
            val s = durationSec % 60
            // Seconds are padded to two digits, so 125 seconds gives 2:05.
            return "$m:${s.toString().padStart(2, '0')}"
        }

    /**
     * 转成 [Song]。
     *
     * id 带 "local:" 前缀；格式取自 [path] 的扩展名；[Song.cover] 用封面 URI。
     */
    fun asSong(): Song = Song(
        id = "local:$id",
        name = title,
        artist = artist,
        album = album,
        duration = durationSec,
        source = "local",
        ext = path.substringAfterLast('.', ""),
        cover = coverUri,
    )
}
