package com.pritatec.app.platform

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.pritatec.app.data.PlayableItem
import com.pritatec.app.data.PlaybackSnapshot
import com.pritatec.app.data.Song
import com.pritatec.app.data.decodeSong
import com.pritatec.app.data.toJsonObject

/**
 * Audio engine backed by the app-wide Media3 player held by [PlaybackHolder].
 *
 * Every player call is made on the main thread. Snapshots are pushed from a
 * player listener and, in addition, the cached state is refreshed every 500ms.
 */
class AndroidAudioPlayer : AudioEngine {
    override var listener: ((PlaybackSnapshot) -> Unit)? = null
        set(value) {
            // The field is assigned before postSnapshot() so the first snapshot reaches the new
            // listener.
            field = value
            // Snapshots are posted to the looper of the thread that set the listener, if any.
            uiHandler = Looper.myLooper()?.let { Handler(it) }
            // A new listener gets the current state at once instead of waiting for the next player
            // event or poll.
            if (value != null) postSnapshot()
        }
    /**
     * When the setter ran on a thread without a looper this stays null, and snapshots are
     * delivered directly on the main thread from emit().
     */
    private var uiHandler: Handler? = null

    // The controller lives on the main thread; cache reads there and serve
    // getters from volatiles so they never block.
    @Volatile private var cachedPosition = 0L
    @Volatile private var cachedDuration = 0L
    @Volatile private var cachedPlaying = false
    @Volatile private var cachedIndex = -1
    @Volatile private var cachedItems: List<PlayableItem> = emptyList()
    @Volatile private var cachedEnded = false
    @Volatile private var cachedBuffering = false

    private val main = Handler(Looper.getMainLooper())

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) = emit()
        override fun onIsPlayingChanged(isPlaying: Boolean) = emit()
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) = emit()
        override fun onPlayerError(error: PlaybackException) = emit()
    }

    /** Refreshes the cached state every 500ms on the main thread. */
    private val snapshotPoller = object : Runnable {
        override fun run() {
            sync()
            main.postDelayed(this, 500L)
        }
    }

    /**
     * Construction may happen off the main thread, so attaching the listener and starting the poll
     * are posted there.
     */
    init {
        main.post {
            PlaybackHolder.player.addListener(playerListener)
            sync()
            main.postDelayed(snapshotPoller, 500L)
        }
    }

    private fun sync() {
        val player = PlaybackHolder.player
        // Negative positions are clamped to 0, so positionMs is never negative.
        cachedPosition = player.currentPosition.coerceAtLeast(0L)
        val duration = player.duration
        // Duration is C.TIME_UNSET until the player knows it; that is reported as 0.
        cachedDuration = if (duration == C.TIME_UNSET) 0L else duration.coerceAtLeast(0L)
        cachedPlaying = player.isPlaying
        cachedIndex = player.currentMediaItemIndex
        cachedEnded = player.playbackState == Player.STATE_ENDED
        cachedBuffering = player.playbackState == Player.STATE_BUFFERING
        // Rebuild the cached queue from the player only when its size no longer matches.
        if (player.mediaItemCount != cachedItems.size) {
            // setQueue and removeAt update cachedItems themselves, so this only catches changes in
            // item count made elsewhere.
            cachedItems = readPlayerQueue(player)
        }
    }

    /** Build the queue from the real player so it reflects what is actually set. */
    private fun readPlayerQueue(player: Player): List<PlayableItem> =
        List(player.mediaItemCount) { i -> playableFromMediaItem(player.getMediaItemAt(i)) }

    /**
     * Rebuild a [PlayableItem] from a queue media item: the full song rides in the
     * metadata extras (see [toMediaItem]); without it the song is recovered from
     * the plain metadata fields.
     */
    private fun playableFromMediaItem(item: MediaItem): PlayableItem {
        val metadata = item.mediaMetadata
        val extras = metadata.extras
        val rawSong = extras?.getString(EXTRA_SONG)?.let { decodeSong(it) }
        val cover = metadata.artworkUri?.toString().orEmpty()
        val recoveredRaw = rawSong ?: Song(
            id = item.mediaId.substringAfter(':'), source = item.mediaId.substringBefore(':', ""),
            name = metadata.title?.toString().orEmpty(),
            artist = metadata.artist?.toString().orEmpty(),
            album = metadata.albumTitle?.toString().orEmpty(),
            cover = cover,
        )
        // A non-blank artwork URI from the metadata wins over the cover stored in the serialized
        // song.
        val displaySong = recoveredRaw.copy(cover = if (cover.isBlank()) recoveredRaw.cover else cover)
        val uri = item.localConfiguration?.uri?.toString().orEmpty()
        // An item counts as local if either the extras flag or the song's source of "local" says
        // so.
        val local = (extras?.getBoolean(EXTRA_LOCAL) == true) || recoveredRaw.source == "local"
        return PlayableItem(displaySong, uri, local, recoveredRaw)
    }

    private fun snapshot() = PlaybackSnapshot(
        playing = cachedPlaying,
        positionMs = cachedPosition,
        durationMs = cachedDuration,
        index = cachedIndex,
        ended = cachedEnded,
        buffering = cachedBuffering,
    )

    /** Refresh the cache then push a fresh snapshot to the listener. */
    private fun emit() {
        sync()
        postSnapshot()
    }

    private fun postSnapshot() {
        val h = uiHandler
        if (h == null) {
            listener?.invoke(snapshot())
        } else {
            h.post { listener?.invoke(snapshot()) }
        }
    }

    /**
     * Getters read volatiles written on the main thread, so between events the values can be up to
     * 500 ms old.
     */
    override val positionMs: Long get() = cachedPosition
    override val durationMs: Long get() = cachedDuration
    override val isPlaying: Boolean get() = cachedPlaying
    override val currentIndex: Int get() = cachedIndex
    /**
     * Returns the cached list, which can lag the player until the next refresh.
     */
    override fun queueItems(): List<PlayableItem> = cachedItems

    override fun setQueue(items: List<PlayableItem>, startIndex: Int, autoPlay: Boolean, startPositionMs: Long) {
        // An empty queue only clears the player: the service is not started and emit() is not
        // called here.
        if (items.isEmpty()) {
            // The cache empties at once, as seekTo caches its target: the page's poll, which takes the
            // engine's queue when the page has none, must not take back the queue being cleared.
            cachedItems = emptyList()
            main.post { PlaybackHolder.player.clearMediaItems() }
            return
        }
        // Start the playback service before handing it media, then issue every
        // player call on the main thread.
        AndroidPlatform.startPlaybackService()
        main.post {
            val player = PlaybackHolder.player
            val mediaItems = items.map { it.toMediaItem() }
            // The list is non-empty here, so coerceIn is valid. For example, startIndex 7 with 3
            // items becomes 2, and -1 becomes 0.
            val start = startIndex.coerceIn(0, mediaItems.lastIndex)
            player.setMediaItems(mediaItems, start, startPositionMs.coerceAtLeast(0L))
            // The cache is set from the caller's items, so the size check in sync() matches and
            // skips rebuilding from metadata.
            cachedItems = items.toList()
            player.prepare()
            if (autoPlay) player.play()
            emit()
        }
    }

    /**
     * .let { } drops the Boolean from Handler.post so the override returns Unit.
     */
    override fun play() = main.post { PlaybackHolder.player.play() }.let { }
    override fun pause() = main.post { PlaybackHolder.player.pause() }.let { }
    override fun toggle() = main.post {
        with(PlaybackHolder.player) { if (isPlaying) pause() else play() }
    }.let { }

    override fun playIndex(index: Int) = main.post {
        val player = PlaybackHolder.player
        // Indices outside the current queue are ignored.
        if (index in 0 until player.mediaItemCount) {
            player.seekToDefaultPosition(index)
            player.play()
        }
    }.let { }

    override fun removeAt(index: Int) = main.post {
        val player = PlaybackHolder.player
        if (index in 0 until player.mediaItemCount) {
            player.removeMediaItem(index)
            // The removal is mirrored in the cache so its size stays equal to the player's item
            // count.
            cachedItems = cachedItems.filterIndexed { i, _ -> i != index }
            emit()
        }
    }.let { }

    override fun seekTo(positionMs: Long) {
        // The target is cached at once so positionMs reflects the seek before the main thread runs
        // it.
        val target = positionMs.coerceAtLeast(0L)
        cachedPosition = target
        main.post {
            PlaybackHolder.player.seekTo(target)
            emit()
        }
    }

    override fun setShuffle(enabled: Boolean) =
        main.post { PlaybackHolder.player.shuffleModeEnabled = enabled }.let { }

    /** Map the app's repeat mode (1 = all, 2 = one, anything else = off) onto the player. */
    override fun setRepeatMode(mode: Int) = main.post {
        PlaybackHolder.player.repeatMode = when (mode) {
            1 -> Player.REPEAT_MODE_ALL
            2 -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
    }.let { }

    override fun next() = main.post {
        val player = PlaybackHolder.player
        // At the last item, when the player reports no next item, nothing happens.
        if (player.hasNextMediaItem()) player.seekToNextMediaItem()
    }.let { }

    // Past the first 4 seconds, "previous" restarts the current track.
    override fun previous() = main.post {
        val player = PlaybackHolder.player
        if (player.currentPosition > 4000L) {
            player.seekTo(0L)
        } else if (player.hasPreviousMediaItem()) {
            player.seekToPreviousMediaItem()
        } else {
            player.seekTo(0L)
        }
    }.let { }

    // The raw song rides in the metadata extras so the queue can be rebuilt
    // from the player; the display fields are set from the resolved song.
    private fun PlayableItem.toMediaItem(): MediaItem {
        val extras = Bundle().apply {
            // The raw song is serialized here so playableFromMediaItem can restore it unchanged.
            putString(EXTRA_SONG, rawSong.toJsonObject().toString())
            putBoolean(EXTRA_LOCAL, local)
        }
        val metadata = MediaMetadata.Builder()
            .setTitle(song.name)
            .setArtist(song.artist)
            .setAlbumTitle(song.album)
            .setIsBrowsable(false)
            .setIsPlayable(true)
            .setExtras(extras)
            .apply { if (song.cover.isNotBlank()) setArtworkUri(Uri.parse(song.cover)) }
            .build()
        // The song key becomes the media id, which is the fallback key when the extras carry no
        // song.
        return MediaItem.Builder()
            .setMediaId(song.key)
            .setUri(uri)
            .setMediaMetadata(metadata)
            .build()
    }

    private companion object {
        /** Metadata extras keys carrying the serialized Song and its local flag. */
        const val EXTRA_SONG = "mili.song"
        const val EXTRA_LOCAL = "mili.local"
    }
}
