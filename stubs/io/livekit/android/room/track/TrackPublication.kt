// Stand-in for the LiveKit client (io.livekit.android): a track a participant publishes, and
// whether it is muted.
package io.livekit.android.room.track

open class TrackPublication {
    val muted: Boolean get() = TODO("[group-call]")

    /** The track itself; null until it is received. */
    val track: Track? get() = TODO("[group-call]")
}
