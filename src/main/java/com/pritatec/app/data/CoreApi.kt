/*
 * Wraps an HTTP JSON service under `/api/v1` with one shared Ktor client that sends the token
 * header on each request and unwraps a `code`/`msg`/`error_code`/`data` envelope into typed
 * results. Most endpoints go through `getData`, which parses the body, turns a nonzero `code` into
 * `CoreApiException` and returns the `data` object. `topLists` makes its own request because it
 * also reads `meta`. Cover links in results are rewritten by `coverUrl` into proxy links, and
 * `rawCoverUrl` peels those back off. The client lives until `close` is called.
 */
package com.pritatec.app.data

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.URLBuilder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** MiliCore `/api/v1` 客户端。 */
class CoreApi(private val info: CoreInfo) {
    /**
     * `ignoreUnknownKeys` lets the server add fields without breaking parsing; `isLenient` accepts
     * JSON that is not strictly formatted.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * Besides prefixing every request path, `coverUrl` uses this prefix to recognise links that
     * already point at this server.
     */
    private val base = info.baseUrl

    /**
     * Connecting may take up to 8 s; a whole request, or a gap between socket reads, may take up
     * to 20 s.
     */
    private val client = HttpClient {
        install(HttpTimeout) {
            requestTimeoutMillis = 20_000
            connectTimeoutMillis = 8_000
            socketTimeoutMillis = 20_000
        }
    }

    /**
     * Params are a list of pairs, not a map, so a key can repeat: `search` adds one `sources`
     * entry per source, giving `sources=a&sources=b`. `URLBuilder` encodes each value.
     */
    private fun url(path: String, params: List<Pair<String, String>> = emptyList()): String =
        URLBuilder("$base$path").apply {
            params.forEach { (k, v) -> parameters.append(k, v) }
        }.buildString()

    private suspend fun getData(path: String, params: List<Pair<String, String>> = emptyList()): JsonObject {
        val response = client.get(url(path, params)) { header("X-Mili-Token", info.token) }
        val raw = response.bodyAsText()
        // A body that parses but is not an object raises BAD_RESPONSE here; that exception is
        // rethrown unchanged so the catch-all below does not swap in the HTTP-status message.
        val root = try {
            json.parseToJsonElement(raw) as? JsonObject
                ?: throw CoreApiException("BAD_RESPONSE", "服务返回异常")
        } catch (e: CoreApiException) {
            throw e
        } catch (_: Exception) {
            throw CoreApiException("BAD_RESPONSE", "服务返回异常（HTTP ${response.status}）")
        }
        // The envelope decides success whatever the HTTP status. A blank `error_code` becomes
        // `HTTP_` plus the status text, e.g. `HTTP_404 Not Found`.
        if (root.int("code") != 0) {
            val code = root.str("error_code").ifBlank { "HTTP_${response.status}" }
            val msg = root.str("msg").ifBlank { "请求失败（HTTP ${response.status}）" }
            throw CoreApiException(code, msg)
        }
        return root.obj("data")
    }

    /** `GET /search`（`sort=source`）。 */
    suspend fun search(keyword: String, sources: List<String> = emptyList(), limit: Int = 40): SearchResult {
        // Type is fixed to `song` and sorting to `source`; an empty `sources` list sends no source
        // filter.
        val p = buildList {
            add("q" to keyword); add("type" to "song"); add("limit" to limit.toString())
            add("sort" to "source"); sources.forEach { add("sources" to it) }
        }
        val d = getData("/api/v1/search", p)
        // Non-object items are dropped, each cover is routed through `coverUrl`, and a blank
        // `playable` becomes `unknown`.
        val items = d.arr("items").mapNotNull { it.objOrNull() }.map { o ->
            val song = Song.fromJson(o)
            RankedSong(
                song.copy(cover = coverUrl(song.cover, song.source)),
                o.double("score"),
                o.str("playable").ifBlank { "unknown" },
            )
        }
        return SearchResult(
            items = items, total = d.int("total"),
            sourceStats = d.arr("source_stats").mapNotNull { it.objOrNull() }.map {
                SourceStat(
                    it.str("source"), it.str("source_name"), it.str("status"),
                    it.int("count"), it.int("elapsed_ms"), it.str("error_code"), it.str("error"),
                )
            },
            partial = d.bool("partial"),
        )
    }

    /** `GET /search/hot`。 */
    suspend fun hotSearch(limit: Int = 12): HotSearch {
        val d = getData("/api/v1/search/hot", listOf("limit" to limit.toString()))
        return HotSearch(
            keywords = d.arr("keywords").mapNotNull { it.objOrNull() }.map {
                HotKeyword(keyword = it.str("keyword"), hits = it.int("hits"))
            }.filter { it.keyword.isNotBlank() }
        )
    }

    /**
     * `GET /toplist` 源分组目录。degraded 先读 data，为空时读 meta 的 degraded_sources；
     * partial 取两处任一。
     */
    suspend fun topLists(): TopListCatalog {
        // Any failure in the request or parsing, including the hard cast on a non-object body,
        // becomes TOP_LIST_FAILED carrying the underlying message.
        val root: JsonObject = try {
            val raw = client.get(url("/api/v1/toplist")) { header("X-Mili-Token", info.token) }
            json.parseToJsonElement(raw.bodyAsText()) as JsonObject
        } catch (e: Exception) {
            throw CoreApiException("TOP_LIST_FAILED", "读取榜单目录失败：${e.message}")
        }
        if (root.int("code") != 0) {
            // `error_code` is passed through as is, even when blank.
            throw CoreApiException(root.str("error_code"), root.str("msg").ifBlank { "读取榜单目录失败" })
        }
        val data = root.obj("data")
        val meta = root.obj("meta")
        // The `data` list wins when non-empty: if `data.degraded` is `[]` and
        // `meta.degraded_sources` is `["x"]`, the result is `["x"]`.
        val degraded = data.strings("degraded").ifEmpty { meta.strings("degraded_sources") }
        val sources = data.arr("sources").mapNotNull { it.objOrNull() }.map { group ->
            TopListSource(
                source = group.str("source"),
                sourceName = group.str("source_name").ifBlank { group.str("source") },
                toplists = group.arr("toplists").mapNotNull { it.objOrNull() }.map { l ->
                    TopList(
                        id = l.str("id"), name = l.str("name"),
                        cover = coverUrl(l.str("cover"), group.str("source")),
                        description = l.str("description"), updateFrequency = l.str("update_frequency"),
                        trackCount = l.int("track_count"), playCount = l.int("play_count"),
                        source = l.str("source"), link = l.str("link"),
                        extra = l.strMap("extra"),
                    )
                },
                error = group.str("error"), errorCode = group.str("error_code"),
            )
        }
        return TopListCatalog(sources, degraded,
            partial = data.bool("partial") || meta.bool("partial"))
    }

    suspend fun topListSongs(source: String, topListId: String, limit: Int = 100): TopListSongs {
        val p = listOf("source" to source, "toplist_id" to topListId, "limit" to limit.toString())
        val d = getData("/api/v1/toplist/songs", p)
        return TopListSongs(
            songs = d.arr("songs").mapNotNull { it.objOrNull() }
                .map { Song.fromJson(it) }
                .map { it.copy(cover = coverUrl(it.cover, it.source)) },
            count = d.int("count"), total = d.int("total"),
            source = d.str("source"), topListId = d.str("toplist_id"),
        )
    }

    /** `GET /lyric`（带 `fallback=true`）。 */
    suspend fun lyric(song: Song): Lyric {
        val p = song.queryParams() + listOf("fallback" to "true")
        val d = getData("/api/v1/lyric", p)
        // Each line group becomes one line: the first track gives the text, the second the
        // translation, and any further tracks are ignored. Groups whose first text is blank are
        // skipped.
        val lines = d.arr("line_groups").mapNotNull { it.objOrNull() }.mapNotNull { g ->
            val tracks = g.arr("tracks").mapNotNull { it.objOrNull() }
            val main = tracks.firstOrNull()?.str("text").orEmpty()
            if (main.isBlank()) null else LyricLine(
                startMs = g.long("start_ms"), text = main,
                translation = tracks.getOrNull(1)?.str("text").orEmpty(),
            )
        }
        return Lyric(lines = lines, origin = "在线 · ${d.str("source")}", hasWordTiming = d.bool("has_word_timing"))
    }

    suspend fun lyricFor(song: Song): Lyric {
        // Any exception from the direct lookup is swallowed and treated the same as a lyric with
        // no lines.
        val direct = runCatching { lyric(song) }.getOrNull()?.withoutCredits()
        if (direct?.lines?.isNotEmpty() == true) return direct

        val fallback = runCatching {
            // A placeholder track stands in for the song, because `lyricMatch` reads only
            // `displayTitle`, `artist`, `album` and `durationSec`; the id and uri are never sent.
            lyricMatch(LocalTrack(
                id = -1,
                title = song.name.lyricSearchTitle(),
                artist = song.artist,
                album = song.album,
                durationSec = song.duration,
                uri = "",
            ))
        }.getOrNull()?.withoutCredits()
        // If both lookups fail or come back empty, an empty `Lyric()` is returned instead of an
        // error.
        return fallback?.takeIf { it.lines.isNotEmpty() } ?: Lyric()
    }

    suspend fun lyricMatch(track: LocalTrack): Lyric {
        // Optional fields are left out when blank, and duration is sent only when positive, so the
        // server does not match on empty values.
        val p = buildList {
            add("title" to track.displayTitle)
            if (!track.artist.isNullOrBlank()) add("artist" to track.artist)
            if (!track.album.isNullOrBlank()) add("album" to track.album)
            if (track.durationSec > 0) add("duration" to track.durationSec.toString())
        }
        val d = getData("/api/v1/lyric/match", p)
        val l = d.obj("lyric")
        val lines = l.arr("line_groups").mapNotNull { it.objOrNull() }.mapNotNull { g ->
            val tracks = g.arr("tracks").mapNotNull { it.objOrNull() }
            val main = tracks.firstOrNull()?.str("text").orEmpty()
            if (main.isBlank()) null else LyricLine(
                startMs = g.long("start_ms"), text = main,
                translation = tracks.getOrNull(1)?.str("text").orEmpty(),
            )
        }
        // The source name appears in the origin label only when the server reports a match.
        val src = if (d.bool("matched")) "匹配 · ${d.str("source")}" else "在线"
        return Lyric(lines = lines, origin = src, hasWordTiming = l.bool("has_word_timing"))
    }

    /**
     * The URL is handed out rather than requested here, so the token goes in the query string
     * instead of the header.
     */
    fun streamUrl(song: Song): String =
        url("/api/v1/song/stream", song.queryParams() + listOf("quality" to "auto", "token" to info.token))

    /** 远程封面包成 Core `/api/v1/cover` 代理地址；本地源、已代理及 content/file/data 地址原样返回。 */
    fun coverUrl(raw: String, source: String): String {
        if (raw.isBlank()) return ""
        if (raw.startsWith(base)) return raw
        if (raw.startsWith("content://") || raw.startsWith("file://") || raw.startsWith("data:")) return raw
        if (source == "local") return raw
        return url("/api/v1/cover", listOf("url" to raw, "source" to source, "token" to info.token))
    }

    /**
     * 剥掉本机 Core `/api/v1/cover` 代理层（最多 3 层），返回其中的原始图片地址。
     * 解不出原始 url 时返回当前地址。
     */
    fun rawCoverUrl(raw: String): String {
        if (raw.isBlank()) return raw
        if (raw.startsWith("content://") || raw.startsWith("file://") || raw.startsWith("data:")) return raw
        var current = raw
        // Each round unwraps one layer. A layer counts only if its host is a loopback name and its
        // path ends in `/api/v1/cover`; it is not compared with `base`. A link still wrapped after
        // three rounds is returned as it stands.
        repeat(3) {
            // `return` inside the inline `repeat` exits `rawCoverUrl` itself, so an unparsable
            // link is returned as it stands.
            val parsed = runCatching { URLBuilder(current).build() }.getOrNull() ?: return current
            val isSelf = (parsed.host == "127.0.0.1" || parsed.host == "localhost") &&
                parsed.encodedPath.endsWith("/api/v1/cover")
            if (!isSelf) return current
            val inner = parsed.parameters["url"] ?: return current
            if (inner.isBlank()) return current
            current = inner
        }
        return current
    }

    /**
     * Closing the shared client ends every endpoint of this instance; the instance should not be
     * used afterwards.
     */
    fun close() = client.close()
}
