package com.pritatec.android

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Robolectric's AudioTrack counts every written frame as played at once, so a clip ends as soon as it
 * has loaded, whenever that is. Here a track plays in Robolectric's clock from its first play(), as a
 * device's would in real time; the clock stands still unless a test lets it run.
 */
@Implements(AudioTrack::class)
class AudioTrackOnTheClock : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var playingSince = -1L

    @Implementation
    override fun play() {
        super.play()
        if (playingSince < 0) playingSince = SystemClock.elapsedRealtime()
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val played = if (playingSince < 0) 0L else (SystemClock.elapsedRealtime() - playingSince) * track.sampleRate / 1000
        return minOf(super.getPlaybackHeadPosition().toLong(), played).toInt()
    }
}
