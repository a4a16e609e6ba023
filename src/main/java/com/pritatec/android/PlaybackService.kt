/*
 * Media3 session service that keeps the shared PlaybackHolder player running in the background.
 * onCreate sets up the holder, a notification provider with its own channel and icon, and a
 * session whose tap target reopens MainActivity. That one session is returned to every controller
 * and released on destroy.
 */
package com.pritatec.android

import android.app.PendingIntent
import android.content.Intent
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.pritatec.app.platform.PlaybackHolder

class PlaybackService : MediaSessionService() {

    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // Runs before the session builder below reads PlaybackHolder.player.
        PlaybackHolder.init(this)
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this)
                .setChannelId("mili_playback")
                .setChannelName(R.string.playback_channel_name)
                .build()
                .apply { setSmallIcon(R.drawable.ic_stat_music_note) },
        )
        // FLAG_UPDATE_CURRENT updates any existing matching intent in place instead of creating
        // another.
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        session = MediaSession.Builder(this, PlaybackHolder.player)
            .setSessionActivity(openApp)
            .build()
        addSession(session!!)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Removing the task ends the service only when the player is idle. Active playback keeps
        // running with its notification.
        if (!PlaybackHolder.player.isPlaying) stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        session?.release()
        session = null
        super.onDestroy()
    }
}
