/*
 * Turns the playback queue and player state into one JSON string and rebuilds it as a
 * SavedPlayback. The encoder writes a version-1 object whose items hold song JSON, uri and a local
 * flag; the decoder reads it leniently, returning null for blank or unparseable text. The
 * constants are preference key strings.
 */
package com.pritatec.app.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

fun encodePlaybackMemory(
    queue: List<PlayableItem>,
    index: Int,
    positionMs: Long,
    playing: Boolean,
    shuffle: Boolean,
    repeatMode: Int,
): String = buildJsonObject {
    put("version", 1)
    put("index", index)
    put("position_ms", positionMs.coerceAtLeast(0))
    put("playing", playing)
    put("shuffle", shuffle)
    // Repeat is clamped to 0..2 here and again on decode, so a stored 5 becomes 2.
    put("repeat", repeatMode.coerceIn(0, 2))
    put("items", buildJsonArray {
        queue.forEach { item ->
            add(buildJsonObject {
                put("song", item.rawSong.toJsonObject())
                put("uri", item.uri)
                put("local", item.local)
            })
        }
    })
}.toString()

fun decodePlaybackMemory(raw: String): SavedPlayback? {
    if (raw.isBlank()) return null
    val json = Json { ignoreUnknownKeys = true; isLenient = true }
    // Malformed text or a root that is not an object yields null instead of throwing.
    val root = runCatching { json.parseToJsonElement(raw) as? JsonObject }.getOrNull() ?: return null
    // A missing items array gives an empty list; entries that are not objects or lack a song
    // object are dropped.
    val items = (root["items"] as? JsonArray).orEmpty().mapNotNull { element ->
        val obj = element as? JsonObject ?: return@mapNotNull null
        val songObj = obj["song"] as? JsonObject ?: return@mapNotNull null
        val song = Song.fromJson(songObj)
        SavedPlayableItem(
            song = song,
            uri = obj.str("uri"),
            local = obj.containsKey("local") && obj.bool("local") || song.source == "local" && !obj.containsKey("local"),
        )
    }
    return SavedPlayback(
        items = items,
        index = if (root.containsKey("index")) root.int("index") else -1,
        positionMs = root.long("position_ms"),
        playing = root.bool("playing"),
        shuffle = root.bool("shuffle"),
        repeatMode = root.int("repeat").coerceIn(0, 2),
    )
}

const val PLAYBACK_RESTORE_PREF = "playback.restore"
const val PLAYBACK_AUTOPLAY_PREF = "playback.autoplay"
const val PLAYBACK_MEMORY_KEY = "playback.last"
