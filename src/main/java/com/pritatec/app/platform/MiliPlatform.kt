package com.pritatec.app.platform

import com.pritatec.app.data.CoreInfo
import com.pritatec.app.data.DownloadOutcome
import com.pritatec.app.data.DownloadedTrack
import com.pritatec.app.data.LocalScan
import com.pritatec.app.data.LocalTrack
import com.pritatec.app.data.Lyric
import com.pritatec.app.data.Song
import kotlinx.coroutines.CoroutineDispatcher

/** The platform contract. */
interface MiliPlatform {
    // audio
    fun audio(): AudioEngine
    fun captureUiThread()
    /** Start the core, returning its info as a model. */
    fun startCore(): CoreInfo

    // device / navigation
    fun openUrl(url: String)
    fun toast(message: String)
    fun finish()
    val name: String
    val isCarMode: Boolean
    fun setKeepScreenOn(on: Boolean)

    // permissions
    fun hasAudioPermission(): Boolean
    /**
     * This returns nothing; hasAudioPermission() reports whether access was granted.
     */
    fun requestAudioPermission()
    fun requestNotificationPermission()

    // persistence
    suspend fun getPref(key: String): String?
    suspend fun putPref(key: String, value: String)

    /** The UI dispatcher. */
    fun uiDispatcher(): CoroutineDispatcher

    // downloads
    /** Whether [song] is already saved. */
    suspend fun isDownloaded(song: Song): Boolean
    /** Download [song] from [streamUrl], reporting progress through [onProgress]. */
    suspend fun download(song: Song, streamUrl: String, onProgress: (Int) -> Unit = {}): DownloadOutcome
    /** Every downloaded track with its stored record. */
    suspend fun downloadedRecords(): List<DownloadedTrack>

    // local library
    /** Scan the device for local audio. */
    suspend fun scanLocal(): LocalScan
    /** Resolve a scanned track to its recorded original [Song]. */
    suspend fun originalSong(track: LocalTrack): Song?
    /** Lyrics stored for a local track. */
    suspend fun localLyric(track: LocalTrack): Lyric?
    /** Record the song and lyrics for a downloaded local track. */
    suspend fun rememberDownload(track: LocalTrack, song: Song, lyric: Lyric)
    /** Delete a downloaded local track. */
    suspend fun deleteDownload(track: LocalTrack): Boolean
}
