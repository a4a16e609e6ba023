// Stand-in for the MiliCore library (com.pritatec.core.mobile), the maker's own music core that
// aggregates online music services and is not available here. This file replaces its Core: a
// loopback HTTP server (JDK com.sun.net.httpserver) answering /api/v1/... from the user's catalog.
package com.pritatec.core.mobile

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

private class ApiError(val status: Int, val errorCode: String, message: String) : Exception(message)

class Core internal constructor(private val catalog: Catalog) {
    private val token = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    private val port = server.address.port
    @Volatile private var stopped = false

    init {
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "milicore-standin").apply { isDaemon = true } }
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
    }

    /** The ready info: where the server listens, its token and API version. */
    fun info(): String {
        check(!stopped) { "MiliCore stand-in is stopped" }
        return buildJsonObject {
            put("addr", "127.0.0.1"); put("port", port); put("token", token)
            put("api_version", "1"); put("version", catalog.version)
        }.toString()
    }

    fun stop() {
        stopped = true
        server.stop(0)
        (server.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
    }

    // ---- dispatch -------------------------------------------------------------------------------

    private fun handle(ex: HttpExchange) {
        val q = parseQuery(ex.requestURI.rawQuery)
        try {
            val given = ex.requestHeaders.getFirst("X-Mili-Token") ?: q["token"]?.firstOrNull()
            if (given == null || !MessageDigest.isEqual(given.toByteArray(), token.toByteArray())) {
                throw ApiError(401, "UNAUTHORIZED", "缺少或错误的令牌")
            }
            val p = Params(q)
            when (ex.requestURI.path.trimEnd('/')) {
                "/api/v1/search" -> ok(ex, search(p))
                "/api/v1/search/hot" -> ok(ex, hot(p))
                "/api/v1/toplist" -> topLists(ex)
                "/api/v1/toplist/songs" -> ok(ex, topListSongs(p))
                "/api/v1/lyric" -> ok(ex, lyric(p))
                "/api/v1/lyric/match" -> ok(ex, lyricMatch(p))
                "/api/v1/song/stream" -> sendFile(ex, playableSong(p).audio!!)
                "/api/v1/cover" -> {
                    val raw = p.req("url")
                    sendFile(ex, catalog.covers[raw] ?: throw ApiError(404, "COVER_NOT_FOUND", "封面不存在：$raw"))
                }
                else -> throw ApiError(404, "NOT_FOUND", "未知接口：${ex.requestURI.path}")
            }
        } catch (e: ApiError) {
            send(ex, e.status, error(e.status, e.errorCode, e.message.orEmpty()))
        } catch (e: Exception) {
            runCatching { send(ex, 500, error(500, "INTERNAL", e.toString())) }
        }
    }

    private class Params(val q: Map<String, List<String>>) {
        fun str(k: String) = q[k]?.firstOrNull()?.trim().orEmpty()
        fun all(k: String) = q[k].orEmpty().map { it.trim() }.filter { it.isNotEmpty() }
        fun req(k: String) = str(k).ifEmpty { throw ApiError(400, "BAD_REQUEST", "缺少参数 $k") }
        fun int(k: String, def: Int): Int = str(k).ifEmpty { return def }.toIntOrNull()?.takeIf { it > 0 }
            ?: throw ApiError(400, "BAD_REQUEST", "参数 $k 不是正整数")
    }

    private fun parseQuery(raw: String?): Map<String, List<String>> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.map { part ->
            val k = part.substringBefore('='); val v = part.substringAfter('=', "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }.groupBy({ it.first }, { it.second })

    // ---- lookups --------------------------------------------------------------------------------

    /** A source the catalog knows; a failing one answers with its own error. */
    private fun liveSource(id: String): CatalogSource {
        val src = catalog.source(id) ?: throw ApiError(404, "SOURCE_NOT_FOUND", "未知音源：$id")
        if (src.failing) throw ApiError(503, src.errorCode, src.error)
        return src
    }

    private fun song(p: Params): CatalogSong {
        val src = liveSource(p.req("source"))
        val id = p.req("id")
        return src.songs.firstOrNull { it.id == id } ?: throw ApiError(404, "SONG_NOT_FOUND", "未知歌曲：${src.id}:$id")
    }

    private fun playableSong(p: Params): CatalogSong =
        song(p).also { if (it.audio == null) throw ApiError(404, "STREAM_UNAVAILABLE", "歌曲没有音频：${it.name}") }

    private val liveSongs get() = catalog.sources.filter { !it.failing }.flatMap { it.songs }

    // ---- endpoints ------------------------------------------------------------------------------

    private fun search(p: Params): JsonObject {
        val q = p.req("q").lowercase()
        val limit = p.int("limit", 40)
        val asked = p.all("sources").distinct().ifEmpty { catalog.sources.map { it.id } }
            .map { catalog.source(it) ?: throw ApiError(404, "SOURCE_NOT_FOUND", "未知音源：$it") }
        var total = 0
        val items = mutableListOf<JsonObject>()
        val stats = asked.map { src ->
            val started = System.nanoTime()
            if (src.failing) return@map stat(src, "failed", 0, started)
            val hits = src.songs.mapNotNull { s -> score(s, q)?.let { s to it } }
                .sortedByDescending { it.second } // stable: catalog order within equal scores
            total += hits.size
            hits.take(limit).forEach { (s, sc) ->
                items += songJson(s) { put("score", sc); put("playable", if (s.audio != null) "playable" else "unavailable") }
            }
            stat(src, if (hits.isEmpty()) "empty" else "ok", minOf(hits.size, limit), started)
        }
        return buildJsonObject {
            put("items", JsonArray(items)); put("total", total)
            put("source_stats", JsonArray(stats)); put("partial", asked.any { it.failing })
        }
    }

    /** Name match scores highest, then artist, then album; null when nothing matches. */
    private fun score(s: CatalogSong, q: String): Double? = when {
        s.name.lowercase() == q -> 1.0
        s.name.lowercase().contains(q) -> 0.8
        s.artist.lowercase().contains(q) -> 0.6
        s.album.lowercase().contains(q) -> 0.4
        else -> null
    }

    private fun stat(src: CatalogSource, status: String, count: Int, started: Long) = buildJsonObject {
        put("source", src.id); put("source_name", src.name); put("status", status); put("count", count)
        put("elapsed_ms", (System.nanoTime() - started) / 1_000_000)
        put("error_code", if (src.failing) src.errorCode else ""); put("error", if (src.failing) src.error else "")
    }

    /** Song names of the working sources, ranked by their summed play counts (then by how many carry them). */
    private fun hot(p: Params): JsonObject {
        val limit = p.int("limit", 12)
        val ranked = liveSongs.groupBy { it.name.lowercase() }.values
            .map { same -> Triple(same.first().name, same.sumOf { it.plays }, same.size) }
            .sortedWith(compareByDescending<Triple<String, Long, Int>> { it.second }.thenByDescending { it.third }.thenBy { it.first })
            .take(limit)
        return buildJsonObject {
            putJsonArray("keywords") {
                ranked.forEach { (name, plays, _) -> add(buildJsonObject { put("keyword", name); put("hits", plays.coerceAtMost(Int.MAX_VALUE.toLong())) }) }
            }
        }
    }

    private fun topLists(ex: HttpExchange) {
        val degraded = catalog.sources.filter { it.failing }.map { it.id }
        val data = buildJsonObject {
            putJsonArray("sources") {
                catalog.sources.forEach { src ->
                    add(buildJsonObject {
                        put("source", src.id); put("source_name", src.name)
                        putJsonArray("toplists") { if (!src.failing) src.topLists.forEach { add(topListJson(it)) } }
                        put("error", if (src.failing) src.error else ""); put("error_code", if (src.failing) src.errorCode else "")
                    })
                }
            }
            putJsonArray("degraded") { degraded.forEach { add(it) } }
            put("partial", degraded.isNotEmpty())
        }
        val meta = buildJsonObject {
            putJsonArray("degraded_sources") { degraded.forEach { add(it) } }
            put("partial", degraded.isNotEmpty())
        }
        send(ex, 200, buildJsonObject { put("code", 0); put("msg", "ok"); put("data", data); put("meta", meta) })
    }

    private fun topListJson(l: CatalogTopList) = buildJsonObject {
        put("id", l.id); put("name", l.name); put("cover", l.cover); put("description", l.description)
        put("update_frequency", l.updateFrequency); put("track_count", l.songs.size)
        put("play_count", l.songs.sumOf { it.plays }.coerceAtMost(Int.MAX_VALUE.toLong())); put("source", l.source.id); put("link", "")
        putJsonObject("extra") { if (l.type.isNotEmpty()) put("toplist_type", l.type) }
    }

    private fun topListSongs(p: Params): JsonObject {
        val src = liveSource(p.req("source"))
        val id = p.req("toplist_id")
        val list = src.topLists.firstOrNull { it.id == id } ?: throw ApiError(404, "TOPLIST_NOT_FOUND", "未知榜单：${src.id}:$id")
        val songs = list.songs.take(p.int("limit", 100))
        return buildJsonObject {
            putJsonArray("songs") { songs.forEachIndexed { i, s -> add(songJson(s, rank = i + 1)) } }
            put("count", songs.size); put("total", list.songs.size); put("source", src.id); put("toplist_id", list.id)
        }
    }

    /** A song's own LRC; with fallback=true a song without one borrows a title/artist match's. */
    private fun lyric(p: Params): JsonObject {
        val s = song(p)
        val from = s.takeIf { it.lyric != null }
            ?: (if (p.str("fallback") == "true") match(s.name, s.artist, s.duration) else null)
            ?: throw ApiError(404, "LYRIC_NOT_FOUND", "没有歌词：${s.name}")
        return lyricJson(from)
    }

    private fun lyricMatch(p: Params): JsonObject {
        val found = match(p.req("title"), p.str("artist"), p.str("duration").toIntOrNull() ?: 0)
        return buildJsonObject {
            put("matched", found != null)
            put("source", found?.source?.id.orEmpty())
            if (found != null) put("song", songJson(found))
            put("lyric", found?.let { lyricJson(it) } ?: buildJsonObject { putJsonArray("line_groups") {} })
        }
    }

    /** Songs with a lyric whose name equals the title (ignoring case) and, if given, whose artist overlaps. */
    private fun match(title: String, artist: String, duration: Int): CatalogSong? {
        val t = title.trim().lowercase(); val a = artist.trim().lowercase()
        return liveSongs.filter { s ->
            s.lyric != null && s.name.trim().lowercase() == t && (a.isEmpty() ||
                s.artist.lowercase().let { it.isNotEmpty() && (it.contains(a) || a.contains(it)) })
        }.minByOrNull { if (duration > 0 && it.duration > 0) kotlin.math.abs(it.duration - duration) else 0 }
    }

    private fun lyricJson(s: CatalogSong): JsonObject {
        val groups = parseLrc(s.lyric!!.readText())
        return buildJsonObject {
            put("source", s.source.id); put("id", s.id); put("has_word_timing", false)
            putJsonArray("line_groups") {
                groups.forEach { g ->
                    add(buildJsonObject {
                        put("start_ms", g.startMs)
                        putJsonArray("tracks") {
                            g.texts.forEachIndexed { i, text ->
                                add(buildJsonObject { put("kind", if (i == 0) "original" else "translation"); put("text", text) })
                            }
                        }
                    })
                }
            }
        }
    }

    private fun songJson(s: CatalogSong, rank: Int = 0, more: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit = {}) =
        buildJsonObject {
            put("id", s.id); put("name", s.name); put("artist", s.artist); put("album", s.album); put("album_id", "")
            put("duration", s.duration); put("source", s.source.id); put("url", "")
            put("ext", s.audio?.extension?.lowercase().orEmpty()); put("cover", s.cover); put("link", "")
            put("is_invalid", s.audio == null)
            putJsonObject("extra") { if (rank > 0) put("rank", rank.toString()) }
            more()
        }

    // ---- responses ------------------------------------------------------------------------------

    private fun ok(ex: HttpExchange, data: JsonObject) =
        send(ex, 200, buildJsonObject { put("code", 0); put("msg", "ok"); put("data", data) })

    private fun error(status: Int, code: String, msg: String) =
        buildJsonObject { put("code", status); put("error_code", code); put("msg", msg) }

    private fun send(ex: HttpExchange, status: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** The file's bytes with its content type; one `Range: bytes=a-b` is honoured. */
    private fun sendFile(ex: HttpExchange, f: File) {
        val len = f.length()
        var start = 0L; var end = len - 1
        val range = Regex("""bytes=(\d*)-(\d*)""").matchEntire(ex.requestHeaders.getFirst("Range").orEmpty().trim())
        if (range != null) {
            val (a, b) = range.destructured
            if (a.isEmpty()) { if (b.isNotEmpty()) start = (len - b.toLong()).coerceAtLeast(0) }
            else { start = a.toLong(); if (b.isNotEmpty()) end = minOf(b.toLong(), len - 1) }
            if (start >= len || start > end) {
                ex.responseHeaders.set("Content-Range", "bytes */$len")
                ex.sendResponseHeaders(416, -1); return
            }
            ex.responseHeaders.set("Content-Range", "bytes $start-$end/$len")
        }
        ex.responseHeaders.set("Content-Type", contentType(f))
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        val count = end - start + 1
        ex.sendResponseHeaders(if (range != null) 206 else 200, if (count == 0L) -1 else count)
        if (count == 0L) return
        RandomAccessFile(f, "r").use { raf ->
            raf.seek(start)
            val buf = ByteArray(64 * 1024); var left = count
            while (left > 0) {
                val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n < 0) break
                ex.responseBody.write(buf, 0, n); left -= n
            }
        }
    }

    private fun contentType(f: File) = when (f.extension.lowercase()) {
        "mp3" -> "audio/mpeg"; "m4a", "mp4" -> "audio/mp4"; "aac" -> "audio/aac"; "flac" -> "audio/flac"
        "ogg", "oga", "opus" -> "audio/ogg"; "wav" -> "audio/wav"
        "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "webp" -> "image/webp"; "gif" -> "image/gif"
        else -> "application/octet-stream"
    }
}
