package com.pritatec.android

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore.Audio.Media
import com.pritatec.app.platform.AndroidPlatform
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Test stand-in for Android's media provider (authority "media"): audio rows kept in memory, the
 * bytes written to an inserted row kept in a temp file. Only what the app calls: query (all rows,
 * newest first, or one by id), insert, openOutputStream, update and delete.
 */
class MediaProviderStandIn : ContentProvider() {
    val rows = CopyOnWriteArrayList<ContentValues>()
    private var lastId = 0L
    private val dir: File by lazy { Files.createTempDirectory("media").toFile() }

    /** Adds a row as a device's own file would have it, returning its id. */
    fun add(title: String, artist: String = "", album: String = "", date: Long = 0, seconds: Int = 0): Long =
        ContentUris.parseId(insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(Media.TITLE, title); put(Media.ARTIST, artist); put(Media.ALBUM, album)
            put(Media.DURATION, seconds * 1000L); put(Media.DATE_ADDED, date)
            put(Media.RELATIVE_PATH, "Music"); put(Media.DISPLAY_NAME, "$title.mp3")
        }))

    fun file(id: Long) = File(dir, "$id")

    private fun matching(uri: Uri): List<ContentValues> {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return rows
        return rows.filter { it.getAsLong(Media._ID) == id }
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply {
            matching(uri).sortedByDescending { it.getAsLong(Media.DATE_ADDED) }
                .forEach { row -> addRow(projection!!.map { row.get(it) }) }
        }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = ++lastId
        rows += ContentValues(values).apply {
            put(Media._ID, id)
            if (!containsKey(Media.DATE_ADDED)) put(Media.DATE_ADDED, System.currentTimeMillis() / 1000)
            put(Media.DATA, "/storage/emulated/0/${getAsString(Media.RELATIVE_PATH)}/${getAsString(Media.DISPLAY_NAME)}")
        }
        // The bytes written to the row go to its file. (Through openFile, Robolectric's
        // ParcelFileDescriptor would need java.io opened to reflection.)
        return ContentUris.withAppendedId(uri, id).also {
            shadowOf(context!!.contentResolver).registerOutputStreamSupplier(it) { FileOutputStream(file(id)) }
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        matching(uri).onEach { it.putAll(values) }.size

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val gone = matching(uri).toList()
        gone.forEach { file(it.getAsLong(Media._ID)).delete() }
        rows.removeAll(gone)
        return gone.size
    }

    companion object {
        /** Registers a fresh provider, and drops the download records of an earlier test with it
         *  (the app's store outlives the test, as it would in one process). */
        fun install(): MediaProviderStandIn {
            AndroidPlatform.downloadStore.writableDatabase.delete("downloads", null, null)
            return Robolectric.setupContentProvider(MediaProviderStandIn::class.java, "media")
        }
    }
}
