/*
 * Models one track from any source and builds it from a JSON object. fromJson maps snake_case keys
 * and derives rank from the extra map. queryParams, key and the display properties all feed
 * requests and UI from the same fields.
 */
package com.pritatec.app.data

import kotlinx.serialization.json.JsonObject

data class Song(
    val id: String,
    val name: String,
    val artist: String = "",
    val album: String = "",
    val albumId: String = "",
    val duration: Int = 0,
    val source: String = "",
    val url: String = "",
    val ext: String = "",
    val cover: String = "",
    val link: String = "",
    val extra: Map<String, String> = emptyMap(),
    val isInvalid: Boolean = false,
    val rank: Int = 0
) {
    /**
     * Joins source and id, so one id from two sources stays distinct, e.g. "qq:123".
     */
    val key: String get() = "$source:$id"
    val displayName: String get() = name.ifBlank { "未知曲目" }
    val displayArtist: String get() = artist.ifBlank { "未知艺术家" }
    val durationLabel: String
        get() {
            // Duration is whole seconds: 125 becomes "02:05", and padding never truncates, so 6000
            // shows "100:00".
            if (duration <= 0) return "--:--"
            val min = duration / 60
            val sec = duration % 60
            return "${min.toString().padStart(2, '0')}:${sec.toString().padStart(2, '0')}"
        }

    fun queryParams(): List<Pair<String, String>> = buildList {
        // Source and id are always sent, even if blank; other fields are sent only when set, and
        // extra becomes one "k=v;k=v" string in map order.
        add("source" to source)
        add("id" to id)
        if (name.isNotBlank()) add("name" to name)
        if (artist.isNotBlank()) add("artist" to artist)
        if (album.isNotBlank()) add("album" to album)
        if (duration > 0) add("duration" to duration.toString())
        if (ext.isNotBlank()) add("ext" to ext)
        if (extra.isNotEmpty()) {
            add("extra" to extra.entries.joinToString(";") { "${it.key}=${it.value}" })
        }
    }

    companion object {
        fun fromJson(j: JsonObject): Song {
            val extra = j.strMap("extra")
            val src = j.str("source")
            // A rank that doesn't parse as an int becomes 0.
            val rankStr = extra["rank"]
            // The "rank" extra is ignored for qq songs
            val rank = if (src != "qq" && rankStr != null) (rankStr.toIntOrNull() ?: 0) else 0
            return Song(
                id = j.str("id"),
                name = j.str("name"),
                artist = j.str("artist"),
                album = j.str("album"),
                albumId = j.str("album_id"),
                duration = j.int("duration"),
                source = src,
                url = j.str("url"),
                ext = j.str("ext"),
                cover = j.str("cover"),
                link = j.str("link"),
                extra = extra,
                isInvalid = j.bool("is_invalid"),
                rank = rank
            )
        }
    }
}
