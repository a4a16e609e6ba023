/*
 * Lazily builds one process-wide ExoPlayer set up for music playback; init must run before player
 * is read, because reading the lateinit property earlier throws.
 */
package com.pritatec.app.platform

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * ExoPlayer 单例，只在首次 init 时创建。
 */
object PlaybackHolder {
    private val initialized = AtomicBoolean(false)

    lateinit var player: ExoPlayer
        private set

    fun init(context: Context) {
        // compareAndSet lets only the first caller build the player, and later calls return with
        // no change, even with a different Context.
        if (!initialized.compareAndSet(false, true)) return
        player = ExoPlayer.Builder(context).build().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                /* handleAudioFocus = */ true,
            )
            setHandleAudioBecomingNoisy(true)
            setWakeMode(C.WAKE_MODE_NETWORK)
        }
    }
}
