// Stand-in for the LiveKit client (io.livekit.android): a track a participant publishes, and
// whether it is muted.
package io.livekit.android.room.track

open class TrackPublication(track: Track? = null, muted: Boolean = false) {
    @Volatile var muted: Boolean = muted
        internal set

    /** The track itself; null until it is received. */
    val track: Track? = track
}
