// Stand-in for the MiliCore library (com.pritatec.core.mobile), the maker's own music core that
// aggregates online music services and is not available here. This file reads the catalog the
// user supplies in the core's data directory (catalog.json plus the audio, cover and lyric files it
// names), from which the stand-in server computes every answer. The format is in README.md.
package com.pritatec.core.mobile

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class CatalogSong(
    val source: CatalogSource,
    val id: String,
    val name: String,
    val artist: String,
    val album: String,
    val duration: Int,
    val audio: File?,
    /** The cover as named in the catalog (relative path); the app wraps it into /api/v1/cover. */
    val cover: String,
    val lyric: File?,
    val plays: Long,
)

internal class CatalogTopList(
    val source: CatalogSource,
    val id: String,
    val name: String,
    val description: String,
    val updateFrequency: String,
    val cover: String,
    val type: String,
    val songs: List<CatalogSong>,
)

internal class CatalogSource(
    val id: String,
    val name: String,
    val failing: Boolean,
    val error: String,
    val errorCode: String,
) {
    val songs = mutableListOf<CatalogSong>()
    val topLists = mutableListOf<CatalogTopList>()
}

internal class Catalog(val version: String, val sources: List<CatalogSource>, val covers: Map<String, File>) {
    fun source(id: String): CatalogSource? = sources.firstOrNull { it.id == id }

    companion object {
        /** Reads dataDir/catalog.json; any problem throws IllegalStateException with a message. */
        fun load(dataDir: File): Catalog {
            val file = File(dataDir, "catalog.json")
            if (!file.isFile) fail("no catalog: ${file.path} is missing")
            val root = try {
                Json.parseToJsonElement(file.readText().removePrefix("\uFEFF")) as? JsonObject
                    ?: fail("${file.path} is not a JSON object")
            } catch (e: IllegalStateException) {
                throw e
            } catch (e: Exception) {
                fail("cannot read ${file.path}: ${e.message}")
            }
            val base = dataDir.canonicalFile
            val covers = mutableMapOf<String, File>()
            fun named(path: String, what: String): File? {
                if (path.isBlank()) return null
                val f = File(base, path).canonicalFile
                if (!f.path.startsWith(base.path + File.separator)) fail("$what '$path' lies outside ${base.path}")
                if (!f.isFile || !f.canRead()) fail("$what '$path' named in catalog.json is missing or unreadable")
                return f
            }
            fun cover(path: String): String {
                named(path, "cover")?.let { covers[path] = it }
                return path
            }

            val sources = root.list("sources").mapIndexed { i, s ->
                val id = s.text("id").ifBlank { fail("sources[$i] has no id") }
                CatalogSource(
                    id = id,
                    name = s.text("name").ifBlank { id },
                    failing = s.text("failing") == "true",
                    error = s.text("error").ifBlank { "音源暂不可用" },
                    errorCode = s.text("error_code").ifBlank { "SOURCE_UNAVAILABLE" },
                ).also { src ->
                    s.list("songs").forEachIndexed { j, o ->
                        val songId = o.text("id").ifBlank { fail("$id songs[$j] has no id") }
                        if (src.songs.any { it.id == songId }) fail("$id has two songs with id '$songId'")
                        src.songs += CatalogSong(
                            source = src, id = songId,
                            name = o.text("name").ifBlank { fail("$id song '$songId' has no name") },
                            artist = o.text("artist"), album = o.text("album"),
                            duration = o.text("duration").toDoubleOrNull()?.toInt() ?: 0,
                            audio = named(o.text("audio"), "audio"),
                            cover = cover(o.text("cover")),
                            lyric = named(o.text("lyric"), "lyric"),
                            plays = o.text("plays").toDoubleOrNull()?.toLong() ?: 0L,
                        )
                    }
                    s.list("toplists").forEachIndexed { j, o ->
                        val listId = o.text("id").ifBlank { fail("$id toplists[$j] has no id") }
                        if (src.topLists.any { it.id == listId }) fail("$id has two toplists with id '$listId'")
                        val songs = (o["songs"] as? JsonArray).orEmpty().map { e ->
                            val ref = (e as? JsonPrimitive)?.content.orEmpty()
                            src.songs.firstOrNull { it.id == ref }
                                ?: fail("toplist '$listId' of $id names unknown song '$ref'")
                        }
                        src.topLists += CatalogTopList(
                            source = src, id = listId, name = o.text("name").ifBlank { listId },
                            description = o.text("description"),
                            updateFrequency = o.text("update_frequency"),
                            // Without its own cover, a toplist shows its first song's cover.
                            cover = cover(o.text("cover")).ifBlank { songs.firstOrNull()?.cover.orEmpty() },
                            type = o.text("type"), songs = songs,
                        )
                    }
                }
            }
            if (sources.isEmpty()) fail("${file.path} lists no sources")
            if (sources.map { it.id }.toSet().size != sources.size) fail("${file.path} repeats a source id")
            return Catalog(root.text("version").ifBlank { "stand-in" }, sources, covers)
        }

        private fun fail(msg: String): Nothing = throw IllegalStateException("MiliCore stand-in: $msg")
        private fun JsonObject.text(key: String): String = (this[key] as? JsonPrimitive)?.content?.trim().orEmpty()
        private fun JsonObject.list(key: String): List<JsonObject> =
            (this[key] as? JsonArray).orEmpty().mapIndexed { i, e -> e as? JsonObject ?: fail("$key[$i] is not an object") }
    }
}

internal class LrcGroup(val startMs: Long, val texts: MutableList<String>)

/**
 * Parses LRC text into groups by time: every text at the same timestamp joins one group, in file
 * order, so the second one is the translation. `[offset:ms]` is applied; other tags are skipped.
 */
internal fun parseLrc(text: String): List<LrcGroup> {
    val stamp = Regex("""\[(\d{1,3}):(\d{1,2})(?:[.:](\d{1,3}))?]""")
    var offset = 0L
    val groups = linkedMapOf<Long, LrcGroup>()
    text.removePrefix("\uFEFF").lineSequence().forEach { raw ->
        val line = raw.trim()
        Regex("""^\[offset:\s*([+-]?\d+)\s*]""", RegexOption.IGNORE_CASE).find(line)?.let {
            offset = it.groupValues[1].toLong(); return@forEach
        }
        var rest = line
        val times = mutableListOf<Long>()
        while (true) {
            val m = stamp.matchAt(rest, 0) ?: break
            val (mm, ss, frac) = m.destructured
            val fracMs = when (frac.length) { 0 -> 0L; 1 -> frac.toLong() * 100; 2 -> frac.toLong() * 10; else -> frac.toLong() }
            times += mm.toLong() * 60_000 + ss.toLong() * 1000 + fracMs
            rest = rest.substring(m.range.last + 1)
        }
        times.forEach { t -> groups.getOrPut(t) { LrcGroup(t, mutableListOf()) }.texts += rest.trim() }
    }
    // A positive offset makes the lyric show sooner.
    return groups.values.sortedBy { it.startMs }.map { LrcGroup((it.startMs - offset).coerceAtLeast(0), it.texts) }
}
