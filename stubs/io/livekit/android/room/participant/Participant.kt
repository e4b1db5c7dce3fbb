// Stand-in for the LiveKit client (io.livekit.android): someone in a room and what they publish.
package io.livekit.android.room.participant

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

open class Participant {
    val sid: String get() = TODO("[group-call]")

    /** From the participant's token. */
    val identity: String? get() = TODO("[group-call]")

    val name: String? get() = TODO("[group-call]")

    val isSpeaking: Boolean get() = TODO("[group-call]")

    /** Each audio publication with its track (null while not received). */
    val audioTrackPublications: List<Pair<TrackPublication, Track?>> get() = TODO("[group-call]")

    fun getTrackPublication(source: Track.Source): TrackPublication? = TODO("[group-call]")
}
