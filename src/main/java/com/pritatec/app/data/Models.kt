/*
 * Provides JSON field readers that fall back to defaults instead of failing, lyric cleanup that
 * drops credit and placeholder lines, search-title normalization, and Song encoding to and from
 * JSON. Encoding writes a fixed set of keys through toJsonObject. Decoding parses leniently and
 * hands each object to Song.fromJson. Bad input yields an empty list or null rather than an
 * exception.
 */
package com.pritatec.app.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val CREDIT_KEYWORDS = listOf(
    "未经著作权人许可", "原唱", "作词", "作曲", "编曲", "制作人", "音乐总监", "音响总监",
    "舞台总监", "混音", "母带", "吉他", "贝斯", "鼓手", "键盘", "和声", "录音", "出品",
    "监制", "统筹", "发行", "策划", "音乐设计", "弦乐", "钢琴", "鼓：", "打击乐", "和音",
    "PGM", "音译", "项目企划", "艺人团队", "版权代理", "推广", "Singer", "Lyrics by", "Composer",
    "词：", "曲：", "词:", "曲:", "OP：", "SP：", "OP:", "SP:"
)

/**
 * Each reader returns "", 0, 0.0, false or an empty container when the key is missing, is the
 * wrong kind of element, or does not parse; for example, int on "12a" gives 0.
 */
fun JsonObject.str(key: String): String = (this[key] as? JsonPrimitive)?.content ?: ""
fun JsonObject.int(key: String): Int = (this[key] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0
fun JsonObject.long(key: String): Long = (this[key] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L
fun JsonObject.double(key: String): Double = (this[key] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: 0.0
/**
 * toBooleanStrictOrNull accepts only exact lowercase "true" or "false", so "TRUE" reads as false.
 */
fun JsonObject.bool(key: String): Boolean = (this[key] as? JsonPrimitive)?.content?.toBooleanStrictOrNull() ?: false
fun JsonObject.obj(key: String): JsonObject = this[key] as? JsonObject ?: JsonObject(emptyMap())

fun JsonObject.arr(key: String): JsonArray = this[key] as? JsonArray ?: JsonArray(emptyList())
/**
 * Values that are not primitives map to "" instead of being dropped, so every key survives.
 */
fun JsonObject.strMap(key: String): Map<String, String> =
    (this[key] as? JsonObject)?.entries?.associate { it.key to ((it.value as? JsonPrimitive)?.content ?: "") } ?: emptyMap()
fun JsonObject.strings(key: String): List<String> = arr(key).mapNotNull { (it as? JsonPrimitive)?.content }
fun JsonElement.objOrNull(): JsonObject? = this as? JsonObject

private fun isCreditLine(text: String): Boolean =
    CREDIT_KEYWORDS.any { text.contains(it, ignoreCase = true) }

private fun isPlaceholderLine(text: String): Boolean {
    // Trailing sentence punctuation is stripped before the exact comparison, so a known
    // placeholder ending in "…" still matches, while one followed by other text does not.
    val t = text.trim().trimEnd('。', '.', '…', '!', '！')
    return t == "暂无歌词" || t == "没有找到歌词" || t == "歌词加载中" || t == "暂无歌词，请欣赏"
}

fun Lyric.withoutCredits(): Lyric =
    copy(lines = lines.filterNot { isCreditLine(it.text) || isPlaceholderLine(it.text) })

/** 清洗歌词搜索用的歌名：去掉 (1)/(2)、（3） 等索引后缀、"- 副本" 后缀；结果为空时退回原歌名。 */
fun String.lyricSearchTitle(): String {
    // The index suffix is removed before the copy suffix, so "Song (1) - 副本" only loses "- 副本" and
    // becomes "Song (1)".
    var t = this.trim()
    // 去掉末尾的重复后缀 (1)、(2)、（2）等
    t = t.replace(Regex("""\s*[\(（]\d+[\)）]\s*$"""), "")
    // 去掉 "- 副本"
    t = t.replace(Regex("""\s*-\s*副本\s*$"""), "").trim()
    return t.ifBlank { this.trim() }
}

fun Song.toJsonObject(): JsonObject = buildJsonObject {
    put("id", id)
    put("name", name)
    put("artist", artist)
    put("album", album)
    put("album_id", albumId)
    put("duration", duration)
    put("source", source)
    put("url", url)
    put("ext", ext)
    put("cover", cover)
    put("link", link)
    // The extra key is written only when the map has entries.
    if (extra.isNotEmpty()) put("extra", buildJsonObject { extra.forEach { (k, v) -> put(k, v) } })
}

fun encodeSongList(songs: List<Song>): String = buildJsonArray {
    songs.forEach { add(it.toJsonObject()) }
}.toString()

fun decodeSongList(raw: String): List<Song> {
    // A blank input, a top-level value that is not an array, or any parse or fromJson exception
    // all give an empty list; array elements that are not objects are skipped.
    if (raw.isBlank()) return emptyList()
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }
    return runCatching {
        val arr = json.parseToJsonElement(raw) as? JsonArray ?: return emptyList()
        arr.mapNotNull { it.objOrNull()?.let { o -> Song.fromJson(o) } }
    }.getOrElse { emptyList() }
}

fun decodeSong(raw: String): Song? {
    if (raw.isBlank()) return null
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }
    return runCatching {
        // A top-level value that is not an object gives null, and so does any exception from
        // parsing or fromJson.
        val obj = json.parseToJsonElement(raw) as? JsonObject
        obj?.let { Song.fromJson(it) }
    }.getOrNull()
}
