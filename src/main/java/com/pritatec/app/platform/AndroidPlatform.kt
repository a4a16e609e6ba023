/*
 * Implements the app's platform interface on Android as a single object that holds the application
 * context, the current activity and the running core handle. attach must run before any call that
 * reads appContext, because that field is lateinit and the lazy download store and the preferences
 * depend on it. Suspending calls move disk, MediaStore and network work onto the IO dispatcher and
 * hand it to private helpers. saveViaMediaStore and saveLegacy write a downloaded stream into a
 * Music/Mili folder. storeDownload keeps a JSON record of the song and lyric in DownloadStore, and
 * readManifest reads those records back so scans and lookups can restore the downloaded metadata.
 */
package com.pritatec.app.platform

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.WindowManager
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.pritatec.app.data.CoreInfo
import com.pritatec.app.data.DownloadKeys
import com.pritatec.app.data.DownloadOutcome
import com.pritatec.app.data.DownloadedTrack
import com.pritatec.app.data.LocalScan
import com.pritatec.app.data.LocalTrack
import com.pritatec.app.data.Lyric
import com.pritatec.app.data.Song
import com.pritatec.app.data.int
import com.pritatec.app.data.obj
import com.pritatec.app.data.str
import com.pritatec.core.mobile.Core
import com.pritatec.core.mobile.Mobile
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object AndroidPlatform : MiliPlatform {
    override val name = "Android"
    /**
     * Set only by attach. Reading it earlier throws, which is why isCarMode checks isInitialized
     * first.
     */
    internal lateinit var appContext: Context
    /**
     * Permission requests, keep-screen-on and finish act on this activity, and each of them does
     * nothing while it is null.
     */
    private var activity: Activity? = null
    /**
     * startCore reads and replaces this handle only while holding lock.
     */
    private var core: Core? = null
    /**
     * Monitor for startCore, so two callers cannot start two cores at the same time.
     */
    private val lock = Any()

    /** Android Auto（车机）上 uiMode 类型为 CAR。 */
    override val isCarMode: Boolean get() = ::appContext.isInitialized &&
        (appContext.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
        Configuration.UI_MODE_TYPE_CAR
    /**
     * Main-thread handler used for toasts, and the fallback target when no UI thread has been
     * captured.
     */
    internal val main = Handler(Looper.getMainLooper())
    /** 播放回调投递所用的界面线程，由 [captureUiThread] 登记；未登记时用 [main]。 */
    internal var uiHandler: Handler? = null
    /**
     * Created on the first call to audio(), not when the object loads.
     */
    private val audioEngine: AudioEngine by lazy { AndroidAudioPlayer() }
    /**
     * Lazy, so it is built on first use and needs attach to have run by then.
     */
    internal val downloadStore: DownloadStore by lazy { DownloadStore(appContext) }
    /**
     * Preferences file that holds both user settings and the legacy download manifest under
     * MANIFEST_KEY.
     */
    private const val PREFS = "mili"
    private const val MANIFEST_KEY = "download_manifest"
    /**
     * Lenient, and ignores unknown keys, so stored payloads with extra fields or loose syntax
     * still parse.
     */
    private val manifestJson = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * Volatile so that the unlocked first check in migrateLegacyManifest sees a write made by
     * another thread.
     */
    @Volatile private var legacyManifestChecked = false

    /**
     * Keeps the application context rather than the given one, so the singleton never holds an
     * activity through this field, then initializes PlaybackHolder with it.
     */
    fun attach(context: Context) {
        appContext = context.applicationContext
        PlaybackHolder.init(appContext)
    }

    /**
     * Starts the service by class name. runCatching discards any failure, so callers never see an
     * exception and get no signal that the start did not happen.
     */
    fun startPlaybackService() {
        runCatching {
            val intent = Intent().setClassName(appContext.packageName, "com.pritatec.android.PlaybackService")
            appContext.startService(intent)
        }
    }

    /**
     * The most recently attached activity is the one that later permission, screen and finish
     * calls act on.
     */
    fun attachActivity(activity: Activity) {
        this.activity = activity
    }

    /**
     * 在当前线程（应为界面线程）登记播放回调的投递线程；
     * 当前线程没有 Looper 时退回主 Looper。
     */
    override fun captureUiThread() {
        // Looper.myLooper returns null on a thread without a message loop, and in that case the
        // main looper is used.
        uiHandler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    }

    /** 协程在 captureUiThread 登记的界面线程上执行，未登记时用 [main]。 */
    override fun uiDispatcher(): CoroutineDispatcher = object : CoroutineDispatcher() {
        // uiHandler is read on every dispatch, so a coroutine that resumes after captureUiThread
        // runs moves to the captured thread from then on.
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            (uiHandler ?: main).post(block)
        }
    }

    /** 把回调投递到 captureUiThread 登记的 [uiHandler]，未登记时投递到主线程。 */
    internal fun postToUi(block: () -> Unit) {
        (uiHandler ?: main).post { block() }
    }

    override fun audio(): AudioEngine = audioEngine

    override fun hasAudioPermission(): Boolean {
        // From API 33 audio access is a media-specific permission, so the check uses
        // READ_MEDIA_AUDIO there and READ_EXTERNAL_STORAGE on earlier versions.
        val permission = if (Build.VERSION.SDK_INT >= 33) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        return ContextCompat.checkSelfPermission(appContext, permission) ==
            PackageManager.PERMISSION_GRANTED
    }

    override fun requestAudioPermission() {
        // The system dialog needs an activity, so the call returns silently when none is attached.
        val act = activity ?: return
        val permissions = if (Build.VERSION.SDK_INT >= 33) {
            arrayOf(Manifest.permission.READ_MEDIA_AUDIO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        // 9101 is the request code that Android hands back to the activity's permission-result
        // callback.
        ActivityCompat.requestPermissions(act, permissions, 9101)
    }

    /**
     * Returns null when the key has never been stored.
     */
    override suspend fun getPref(key: String): String? = withContext(Dispatchers.IO) {
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null)
    }

    // One write at a time, in the order asked: one tap can save a key several times at once.
    private val prefWrites = Dispatchers.IO.limitedParallelism(1)

    /**
     * apply updates memory at once and writes to disk in the background. The single-lane
     * dispatcher runs each call one after another, so writes to the same key land in the order
     * callers made them.
     */
    override suspend fun putPref(key: String, value: String) = withContext(prefWrites) {
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    override fun toast(message: String) {
        // Posted to the main handler so that toast can be called from any thread.
        main.post { Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show() }
    }

    override fun requestNotificationPermission() {
        // The notification permission exists only from API 33. Earlier versions ask for nothing,
        // and without an activity nothing is asked either.
        if (Build.VERSION.SDK_INT >= 33) {
            activity?.let {
                ActivityCompat.requestPermissions(
                    it, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 9102,
                )
            }
        }
    }

    override fun openUrl(url: String) {
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application
            // context, not from an activity. When no app can handle the URL, the call throws and a
            // toast reports it instead.
            appContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { toast("没有可打开链接的应用") }
    }

    override fun setKeepScreenOn(on: Boolean) {
        val act = activity ?: return
        // Window flags must change on the activity's UI thread, so the change is posted there.
        act.runOnUiThread {
            if (on) act.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else act.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun finish() {
        activity?.finish()
    }

    override suspend fun scanLocal(): LocalScan =
        withContext(Dispatchers.IO) { scanLocalFiles() }

    override suspend fun download(
        song: Song,
        streamUrl: String,
        onProgress: (Int) -> Unit,
    ): DownloadOutcome = withContext(Dispatchers.IO) { downloadTrack(streamUrl, song, onProgress) }

    override suspend fun rememberDownload(track: LocalTrack, song: Song, lyric: Lyric) =
        withContext(Dispatchers.IO) { storeDownload(track, lyric, song) }

    override suspend fun localLyric(track: LocalTrack): Lyric? =
        withContext(Dispatchers.IO) { readLocalLyric(track) }

    override suspend fun originalSong(track: LocalTrack): Song? =
        withContext(Dispatchers.IO) { readOriginalSong(track) }

    override suspend fun isDownloaded(song: Song): Boolean =
        withContext(Dispatchers.IO) {
            // Compares source and id in every stored record. readManifest can list one record
            // under two keys, and any() is unaffected by that.
            readManifest().values.any { record ->
                record.str("source") == song.source && record.str("id") == song.id
            }
        }

    override suspend fun downloadedRecords(): List<DownloadedTrack> =
        withContext(Dispatchers.IO) { readDownloadedRecords() }

    override suspend fun deleteDownload(track: LocalTrack): Boolean =
        withContext(Dispatchers.IO) { deleteTrackDownload(track) }

    override fun startCore(): CoreInfo {
        synchronized(lock) {
            // A running core is reused while its info still parses. If info() or the parsing
            // throws, the handle is dropped and a new core is started below.
            core?.let { running ->
                runCatching { running.info().parseCoreInfo() }.getOrNull()?.let { return it }
                core = null
            }
            // The core keeps its data under filesDir/core. mkdirs leaves an existing directory as
            // it is.
            val dataDir = File(appContext.filesDir, "core").apply { mkdirs() }
            // The new core is stored before its info is parsed, so a parse failure here still
            // leaves it recorded for the next call.
            return Mobile.start(dataDir.absolutePath).also {
                core = it
            }.info().parseCoreInfo()
        }
    }

    /**
     * Builds a Song from a download record. A record that has both source and id gives back the
     * remote song as it was downloaded. Otherwise, when a track is given, the result is a local
     * song with id "local:<media id>", and each blank field in the record is filled from the
     * track. Returns null when neither case applies.
     */
    internal fun songFromRecord(record: JsonObject, fallback: LocalTrack? = null): Song? {
        val source = record.str("source")
        val id = record.str("id")
        if (source.isNotBlank() && id.isNotBlank()) {
            return Song(
                id = id,
                name = record.str("title"),
                artist = record.str("artist"),
                album = record.str("album"),
                duration = record.int("duration"),
                source = source,
            )
        }
        if (fallback == null) return null
        // A duration of 0 or less counts as missing. For example, a record duration of 0 with a
        // track of 215 s gives 215.
        return Song(
            id = "local:${fallback.id}",
            name = record.str("title").ifBlank { fallback.title },
            artist = record.str("artist").ifBlank { fallback.artist },
            album = record.str("album").ifBlank { fallback.album },
            duration = record.int("duration").takeIf { it > 0 } ?: fallback.durationSec,
            source = "local",
            cover = fallback.coverUri,
        )
    }

    /**
     * Composite key built by DownloadKeys from the media id, relative path, path and file key.
     */
    private fun trackKey(track: LocalTrack): String =
        DownloadKeys.key(track.id, track.relativePath, track.path, fileKey(track))

    /**
     * Tries three lookups in order: the composite key, then the file key alone, then, for a
     * positive media id only, the first entry whose key begins with that id and a colon. For
     * example, track id 42 with no earlier hit returns the first entry keyed "42:…". Returns null
     * when all three miss.
     */
    internal fun manifestRecord(track: LocalTrack, manifest: Map<String, JsonObject>): JsonObject? {
        manifest[trackKey(track)]?.let { return it }
        manifest[fileKey(track)]?.let { return it }
        if (track.id > 0L) return manifest.entries.firstOrNull { it.key.startsWith("${track.id}:") }?.value
        return null
    }

    /**
     * Uses the file name taken from the path, then the one taken from the uri, and finally
     * "id:<id>". For example, when both names come out blank and the id is 7, the key is "id:7".
     */
    internal fun fileKey(track: LocalTrack): String =
        DownloadKeys.fileName(track.path)
            .ifBlank { DownloadKeys.fileName(track.uri) }
            .ifBlank { "id:${track.id}" }

    /**
     * Runs the one-time migration first, then loads every store row. A parsable payload is entered
     * under its file key, and also under a composite key built with an empty path when the row's
     * media id is positive. Rows whose payload is not a JSON object are skipped.
     */
    internal fun readManifest(): Map<String, JsonObject> {
        migrateLegacyManifest()
        return buildMap {
            downloadStore.all().forEach { row ->
                val record = runCatching { manifestJson.parseToJsonElement(row.payload) as? JsonObject }.getOrNull() ?: return@forEach
                put(row.fileKey, record)
                if (row.mediaId > 0L) put(DownloadKeys.key(row.mediaId, row.relativePath, "", row.fileKey), record)
            }
        }
    }

    /** 旧版清单从 SharedPreferences 迁入 DownloadStore，只迁移一次。 */
    private fun migrateLegacyManifest() {
        // Fast path without locking. The flag is checked again inside the lock, so only one thread
        // performs the migration.
        if (legacyManifestChecked) return
        synchronized(this) {
            if (legacyManifestChecked) return
            // Set before any work is done, so an empty or failed migration is not retried in this
            // process.
            legacyManifestChecked = true
            // Migration only fills an empty store, so it never overwrites rows that are already
            // there.
            if (!downloadStore.isEmpty()) return
            val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val json = prefs.getString(MANIFEST_KEY, null)
                ?: return
            val root = runCatching { manifestJson.parseToJsonElement(json) as? JsonObject }
                .getOrNull() ?: return
            root.forEach { (fileKey, value) ->
                val record = value as? JsonObject ?: return@forEach
                // Migrated rows have no media id (-1) and no relative path, so readManifest files
                // them only under their file key.
                downloadStore.put(fileKey, -1L, "", record.toString())
            }
            // The old entry is removed only after every record has been copied. Unparsable JSON
            // returns earlier and leaves the entry in place.
            prefs.edit().remove(MANIFEST_KEY).apply()
        }
    }

    /**
     * Lays the record's title, artist, album and a positive duration over the scanned metadata.
     * Blank fields keep the scanned values, and a track with no record comes back unchanged.
     */
    private fun applyManifest(track: LocalTrack, manifest: Map<String, JsonObject>): LocalTrack {
        val record = manifestRecord(track, manifest) ?: return track
        return track.copy(
            title = record.str("title").ifBlank { track.title },
            artist = record.str("artist").ifBlank { track.artist },
            album = record.str("album").ifBlank { track.album },
            durationSec = record.int("duration").takeIf { it > 0 } ?: track.durationSec,
        )
    }

    /** The download record that readManifest, applyManifest, songFromRecord, readLocalLyric and readOriginalSong read back. */
    private fun storeDownload(track: LocalTrack, lyric: Lyric, song: Song) {
        // The payload holds the song's identity and metadata, then each lyric line with its start
        // time, text and translation, then the lyric's origin and its word-timing flag.
        val payload = buildJsonObject {
            put("source", song.source)
            put("id", song.id)
            put("title", song.name)
            put("artist", song.artist)
            put("album", song.album)
            put("duration", song.duration)
            put("lines", buildJsonArray {
                lyric.lines.forEach { line ->
                    add(buildJsonObject {
                        put("start_ms", line.startMs)
                        put("text", line.text)
                        put("translation", line.translation)
                    })
                }
            })
            put("lyric_origin", lyric.origin)
            put("word_timing", lyric.hasWordTiming)
        }
        // Keyed by file key, which a later scan of the same MediaStore row gives again (and
        // deleteTrackDownload removes); the media id and path give the composite key too.
        downloadStore.put(fileKey(track), track.id, track.relativePath, payload.toString())
    }

    /**
     * Streams the response body into a new MediaStore row under Music/Mili. The row is inserted
     * with IS_PENDING 1 and switched to 0 only after the copy finishes. Returns null when the
     * insert or the output stream yields nothing. On an exception the row is deleted and the error
     * is rethrown.
     */
    internal fun saveViaMediaStore(
        song: Song,
        connection: HttpURLConnection,
        fileName: String,
        mime: String,
        onProgress: (Int) -> Unit,
    ): LocalTrack? {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.TITLE, song.name)
            put(MediaStore.Audio.Media.ARTIST, song.artist)
            // A blank album is stored as "Mili 下载", and the returned track uses the same value.
            put(MediaStore.Audio.Media.ALBUM, song.album.ifBlank { "Mili 下载" })
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_MUSIC}/Mili")
            put(MediaStore.Audio.Media.IS_MUSIC, 1)
            put(MediaStore.Audio.Media.ALBUM_ARTIST, song.artist)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val uri = appContext.contentResolver.insert(collection, values) ?: return null
        try {
            appContext.contentResolver.openOutputStream(uri)?.use { output ->
                connection.inputStream.use { input ->
                    copyWithProgress(input, output, connection.contentLength, onProgress)
                }
            } ?: return null
            val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            appContext.contentResolver.update(uri, done, null, null)
            // Reads the new row back for its id, uri, path, size and cover, then replaces title,
            // artist, album and duration with the song's own values. Returns null when the row
            // cannot be read.
            return queryTrack(ContentUris.parseId(uri))?.copy(
                title = song.name,
                artist = song.artist,
                album = song.album.ifBlank { "Mili 下载" },
                durationSec = song.duration,
            )
        } catch (error: Exception) {
            appContext.contentResolver.delete(uri, null, null)
            throw error
        }
    }

    /**
     * Writes directly into the public Music/Mili folder and asks the media scanner to index the
     * file. The track is built from the file and the song, with an id made by negating the path's
     * hash code, and dateAdded taken from the current time in milliseconds.
     */
    internal fun saveLegacy(
        song: Song,
        connection: HttpURLConnection,
        fileName: String,
        mime: String,
        onProgress: (Int) -> Unit,
    ): LocalTrack? {
        val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Mili")
        // Returns null when the folder does not exist and cannot be created.
        if (!directory.exists() && !directory.mkdirs()) return null
        val file = File(directory, fileName)
        connection.inputStream.use { input ->
            file.outputStream().use { output ->
                copyWithProgress(input, output, connection.contentLength, onProgress)
            }
        }
        // The scan request has no callback, so nothing here waits for MediaStore to index the
        // file.
        MediaScannerConnection.scanFile(appContext, arrayOf(file.absolutePath), arrayOf(mime), null)
        return LocalTrack(
            id = -(file.absolutePath.hashCode().toLong()),
            title = song.name,
            artist = song.artist,
            album = song.album.ifBlank { "Mili 下载" },
            durationSec = song.duration,
            uri = Uri.fromFile(file).toString(),
            sizeBytes = file.length(),
            relativePath = DownloadKeys.relativePathFromAbsolute(file.absolutePath),
            path = file.absolutePath,
            dateAdded = System.currentTimeMillis(),
        )
    }

    /** The MediaStore columns that [queryTrack] and [scanLocalFiles] read. */
    private val trackColumns = arrayOf(
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.ALBUM_ID,
        MediaStore.Audio.Media.DURATION,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.SIZE,
        MediaStore.Audio.Media.DATE_ADDED,
    )

    /**
     * Reads one MediaStore audio row by id and cleans its title and artist the same way a scan
     * does. relativePath is always Music/Mili/, because saveViaMediaStore is its only caller.
     * Returns null when the row is missing.
     */
    private fun queryTrack(id: Long): LocalTrack? {
        val target = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
        return appContext.contentResolver.query(
            target,
            trackColumns,
            null,
            null,
            null,
        ).use { cursor ->
            if (cursor == null || !cursor.moveToFirst()) return null
            // An album id of 0 or less gives an empty cover uri. Any other value gives the
            // albumart uri for that id.
            val albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID))
            val title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)).orEmpty()
            val artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)).orEmpty()
            val (normalizedArtist, cleanTitle) = normalizeMeta(title, artist)
            // DURATION is in milliseconds and integer division drops the remainder, so 215999 ms
            // becomes 215 s. DATE_ADDED is in seconds and is multiplied by 1000 to give
            // milliseconds.
            LocalTrack(
                id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)),
                title = cleanTitle,
                artist = normalizedArtist,
                album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)).orEmpty(),
                durationSec = (cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)) / 1000).toInt(),
                uri = target.toString(),
                coverUri = if (albumId > 0) ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId).toString() else "",
                sizeBytes = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)),
                relativePath = "${Environment.DIRECTORY_MUSIC}/Mili/",
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)).orEmpty(),
                dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)) * 1000L,
            )
        }
    }

    /** 扫描 MediaStore 中的音频，清洗方式同 [queryTrack]，再套用下载清单。 */
    private fun scanLocalFiles(): LocalScan {
        // The manifest is loaded once for the whole scan. Any exception becomes an error result,
        // with permissionDenied set when it is a SecurityException. A null cursor becomes the
        // "cannot read" error.
        return try {
            val manifest = readManifest()
            val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            // Rows are sorted newest first by DATE_ADDED.
            val tracks = appContext.contentResolver.query(
                collection,
                trackColumns,
                null,
                null,
                "${MediaStore.Audio.Media.DATE_ADDED} DESC",
            )?.use { cursor ->
                val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val titleIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
                val artistIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
                val albumIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
                val albumIdIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
                val durationIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
                val dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
                val sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)
                val dateIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)
                buildList<LocalTrack> {
                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(idIndex)
                        val albumId = cursor.getLong(albumIdIndex)
                        val (normalizedArtist, cleanTitle) = normalizeMeta(
                            cursor.getString(titleIndex).orEmpty(),
                            cursor.getString(artistIndex).orEmpty(),
                        )
                        // Unlike queryTrack, the relative path here comes from each row's own DATA
                        // path.
                        val path = cursor.getString(dataIndex).orEmpty()
                        val track = LocalTrack(
                            id = id,
                            title = cleanTitle,
                            artist = normalizedArtist,
                            album = cursor.getString(albumIndex).orEmpty(),
                            durationSec = (cursor.getLong(durationIndex) / 1000).toInt(),
                            uri = ContentUris.withAppendedId(collection, id).toString(),
                            coverUri = if (albumId > 0) ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId).toString() else "",
                            sizeBytes = cursor.getLong(sizeIndex),
                            relativePath = DownloadKeys.relativePathFromAbsolute(path),
                            path = path,
                            dateAdded = cursor.getLong(dateIndex) * 1000L,
                        )
                        // Each row gets its download record laid over it when one exists.
                        add(applyManifest(track, manifest))
                    }
                }
            } ?: return LocalScan(error = "无法读取本地音乐库")
            LocalScan(tracks = tracks)
        } catch (error: Exception) {
            LocalScan(error = "扫描本地音乐失败：${error.message}", permissionDenied = error is SecurityException)
        }
    }

    /** 返回 (歌手, 标题)：去掉文件扩展名；歌手缺失时尝试从 "歌手 - 标题" 形式的标题中拆出。 */
    private fun normalizeMeta(rawTitle: String, rawArtist: String): Pair<String, String> {
        val artist = cleanArtist(rawArtist)
        // Removes one trailing audio extension in any letter case, so "Song.MP3" becomes "Song".
        var title = rawTitle.trim().replace(Regex("(?i)\\.(mp3|m4a|flac|wav|ogg|aac|opus)$"), "")
        // A title that repeats the artist as a prefix is trimmed. For example, artist "A" with
        // title "A - B" gives "B".
        if (artist.isNotEmpty() && title.startsWith("$artist - ")) {
            title = title.removePrefix("$artist - ").trim()
        }
        if (artist.isNotEmpty()) return artist to title
        val separator = title.indexOf(" - ")
        // A result of 0 or less covers both a missing separator and a title that begins with " -
        // ", which leaves no artist part.
        if (separator <= 0) return "" to title
        val guessedArtist = cleanArtist(title.substring(0, separator))
        val guessedTitle = title.substring(separator + 3).trim()
        // With no artist, the title "A - B" gives ("A", "B"). "Various Artists - B" stays ("",
        // "Various Artists - B"), because the guessed artist cleans to empty.
        return if (guessedArtist.isNotEmpty() && guessedTitle.isNotEmpty()) guessedArtist to guessedTitle else "" to title
    }

    /** 占位用的歌手名（未知、群星等）一律视为空。 */
    private fun cleanArtist(raw: String): String {
        // "<unknown>" is removed before the comparison. Lowercasing with Locale.ROOT makes
        // "Unknown" and "VA" clear as well.
        val cleaned = raw.replace("<unknown>", "").trim()
        return when (cleaned.lowercase(Locale.ROOT)) {
            "", "unknown", "null", "various artists", "va", "未知", "未知歌手", "未知艺术家", "未知艺人" -> ""
            else -> cleaned
        }
    }

    /**
     * Replaces characters that file names cannot contain with "_", keeps at most 80 characters,
     * then trims. For example, "a/b:c" gives "a_b_c", and a blank result becomes "mili-audio".
     */
    internal fun sanitize(value: String): String =
        value.replace(Regex("""[\\/:*?"<>|]"""), "_").take(80).trim().ifBlank { "mili-audio" }

    private fun copyWithProgress(
        input: InputStream,
        output: OutputStream,
        contentLength: Int,
        onProgress: (Int) -> Unit,
    ) {
        val buffer = ByteArray(64 * 1024)
        var copied = 0L
        // Starts at -1 so the first computed percentage, even 0, is reported.
        var reported = -1
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            copied += read
            // HttpURLConnection gives -1 when the length is unknown, and in that case no progress
            // is reported at all.
            if (contentLength > 0) {
                // copied is a Long, so copied*100 cannot overflow. For example, 3,000,000 of
                // 4,000,000 bytes gives 75, and each percentage is reported only once.
                val progress = ((copied * 100) / contentLength).toInt()
                if (progress != reported) {
                    reported = progress
                    onProgress(progress)
                }
            }
        }
    }

    private fun String.parseCoreInfo(): CoreInfo {
        val root = Json { ignoreUnknownKeys = true; isLenient = true }
            .parseToJsonElement(this)
            .let { it as? JsonObject ?: error("核心层就绪信息不是 JSON 对象") }
        // An empty "data" object means the fields sit on the root itself.
        val data = root.obj("data").takeIf { it.isNotEmpty() } ?: root
        return CoreInfo(
            addr = data.str("addr").ifBlank { "127.0.0.1" },
            port = data.int("port"),
            token = data.str("token"),
            apiVersion = data.str("api_version"),
            coreVersion = data.str("version").ifBlank { data.str("core_version") },
        )
    }
}

/** Resolve the Android platform singleton. */
fun currentPlatform(): MiliPlatform = AndroidPlatform
