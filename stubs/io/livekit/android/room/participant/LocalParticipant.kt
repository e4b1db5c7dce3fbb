// Stand-in for the LiveKit client (io.livekit.android): ourselves in the room; publishes the
// microphone, the camera and the screen. A source is published when first enabled; after that,
// disabling mutes its publication. The room tells the others.
package io.livekit.android.room.participant

import android.content.Intent
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

class LocalParticipant internal constructor(private val room: Room) : Participant() {
    suspend fun setMicrophoneEnabled(enabled: Boolean) = set(Track.Source.MICROPHONE, enabled)

    suspend fun setCameraEnabled(enabled: Boolean) = set(Track.Source.CAMERA, enabled)

    /** [data] is the screen-capture permission result (null to stop). */
    suspend fun setScreenShareEnabled(enabled: Boolean, data: Intent?) {
        require(!enabled || data != null) { "screen capture needs the MediaProjection permission result" }
        set(Track.Source.SCREEN_SHARE, enabled)
    }

    private fun set(source: Track.Source, enabled: Boolean) {
        val pub = publications[source]
        when {
            pub == null && !enabled -> return
            pub == null -> publications[source] =
                LocalTrackPublication(if (source == Track.Source.MICROPHONE) Track() else VideoTrack())
            pub.muted != enabled -> return
            else -> pub.muted = !enabled
        }
        room.published(source, enabled)
    }
}
