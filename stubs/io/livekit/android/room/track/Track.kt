// Stand-in for the LiveKit client (io.livekit.android): a media track of a participant.
package io.livekit.android.room.track

import livekit.org.webrtc.MediaStreamTrack

open class Track {
    /** The WebRTC track under this one. */
    val rtcTrack: MediaStreamTrack? = MediaStreamTrack()

    /** What a track carries. */
    enum class Source {
        CAMERA,
        MICROPHONE,
        SCREEN_SHARE,
    }

    /** Whether a subscribed track's stream flows; carried by the room.event stream-state events. */
    enum class StreamState {
        ACTIVE,
        PAUSED,
        UNKNOWN,
    }
}
