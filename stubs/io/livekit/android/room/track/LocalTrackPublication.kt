// Stand-in for the LiveKit client (io.livekit.android): a publication of our own.
package io.livekit.android.room.track

class LocalTrackPublication(track: Track? = null) : TrackPublication(track)
