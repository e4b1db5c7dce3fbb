// Stand-in for the LiveKit client (io.livekit.android): a publication of another participant.
package io.livekit.android.room.track

class RemoteTrackPublication(track: Track? = null, muted: Boolean = false) : TrackPublication(track, muted)
