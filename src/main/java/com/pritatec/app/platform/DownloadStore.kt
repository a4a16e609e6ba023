/*
 * Keeps a SQLite table of downloaded songs, with one row per file key holding a media id, relative
 * path, serialized payload and write timestamp. put inserts or replaces by key, remove deletes by
 * key, all reads every row newest first, and isEmpty counts rows. Databases below version 2 are
 * migrated by adding the media id and relative path columns with the same defaults that onCreate
 * declares.
 */
package com.pritatec.app.platform

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * SQLite index of downloaded songs: each row keeps the file key, media id,
 * relative path and the serialized payload needed to restore the song.
 */
internal class DownloadStore(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {
    override fun onCreate(db: SQLiteDatabase) {
        // The file key is the primary key, so the table holds at most one row per key.
        db.execSQL(
            """
            CREATE TABLE $TABLE (
                $COL_KEY TEXT PRIMARY KEY NOT NULL,
                $COL_MEDIA_ID INTEGER NOT NULL DEFAULT -1,
                $COL_RELATIVE_PATH TEXT NOT NULL DEFAULT '',
                $COL_PAYLOAD TEXT NOT NULL,
                $COL_UPDATED_AT INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        // Composite index over media id then relative path, with the same name the upgrade
        // creates.
        db.execSQL("CREATE INDEX $INDEX_MEDIA ON $TABLE($COL_MEDIA_ID, $COL_RELATIVE_PATH)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // A version 1 table lacks both columns, and its existing rows take the defaults -1 and ''
        // as if newly created.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE $TABLE ADD COLUMN $COL_MEDIA_ID INTEGER NOT NULL DEFAULT -1")
            db.execSQL("ALTER TABLE $TABLE ADD COLUMN $COL_RELATIVE_PATH TEXT NOT NULL DEFAULT ''")
            // IF NOT EXISTS keeps this statement from failing when the index is already present.
            db.execSQL("CREATE INDEX IF NOT EXISTS $INDEX_MEDIA ON $TABLE($COL_MEDIA_ID, $COL_RELATIVE_PATH)")
        }
    }

    fun put(fileKey: String, mediaId: Long, relativePath: String, payload: String) {
        val values = ContentValues().apply {
            put(COL_KEY, fileKey)
            put(COL_MEDIA_ID, mediaId)
            put(COL_RELATIVE_PATH, relativePath)
            put(COL_PAYLOAD, payload)
            put(COL_UPDATED_AT, System.currentTimeMillis())
        }
        // A second put with the same key replaces the row and refreshes updated_at, which moves it
        // to the front of all().
        writableDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun remove(fileKey: String) {
        // An unknown key deletes zero rows and raises no error.
        writableDatabase.delete(TABLE, "$COL_KEY = ?", arrayOf(fileKey))
    }

    fun all(): List<StoredDownload> = buildList {
        // Rows are ordered by updated_at descending, so the most recent put comes first.
        readableDatabase.query(
            TABLE,
            arrayOf(COL_KEY, COL_MEDIA_ID, COL_RELATIVE_PATH, COL_PAYLOAD),
            null,
            null,
            null,
            null,
            "$COL_UPDATED_AT DESC",
        ).use { cursor ->
            val keyIndex = cursor.getColumnIndexOrThrow(COL_KEY)
            val idIndex = cursor.getColumnIndexOrThrow(COL_MEDIA_ID)
            val pathIndex = cursor.getColumnIndexOrThrow(COL_RELATIVE_PATH)
            val payloadIndex = cursor.getColumnIndexOrThrow(COL_PAYLOAD)
            // A null relative path is read back as an empty string, matching the column default.
            while (cursor.moveToNext()) {
                add(
                    StoredDownload(
                        cursor.getString(keyIndex),
                        cursor.getLong(idIndex),
                        cursor.getString(pathIndex).orEmpty(),
                        cursor.getString(payloadIndex),
                    ),
                )
            }
        }
    }

    /** A cheap emptiness probe without materializing the whole store. */
    fun isEmpty(): Boolean {
        var empty = true
        // A cursor with no row yields false.
        readableDatabase.rawQuery("SELECT COUNT(*) FROM $TABLE", null).use { cursor ->
            empty = cursor.moveToFirst() && cursor.getInt(0) == 0
        }
        // For example, a table with 3 rows gives a count of 3, so this returns false.
        return empty
    }

    private companion object {
        const val DB_NAME = "mili_downloads.db"
        /**
         * Raising this number is what makes onUpgrade run, so any new migration branch needs a
         * higher version.
         */
        const val DB_VERSION = 2
        const val TABLE = "downloads"
        const val INDEX_MEDIA = "idx_download_media"
        const val COL_KEY = "file_key"
        const val COL_MEDIA_ID = "media_id"
        const val COL_RELATIVE_PATH = "relative_path"
        const val COL_PAYLOAD = "payload"
        const val COL_UPDATED_AT = "updated_at"
    }
}
