// Stand-in for the LiveKit client (io.livekit.android): someone in a room and what they publish.
package io.livekit.android.room.participant

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import java.util.concurrent.ConcurrentHashMap

open class Participant(sid: String = "", identity: String? = null, name: String? = null) {
    @Volatile var sid: String = sid
        internal set

    /** From the participant's token. */
    @Volatile var identity: String? = identity
        internal set

    @Volatile var name: String? = name
        internal set

    /** What the participant publishes, one publication per source. */
    internal val publications = ConcurrentHashMap<Track.Source, TrackPublication>()

    /** No audio levels flow here: an open microphone counts as speaking. */
    val isSpeaking: Boolean get() = publications[Track.Source.MICROPHONE]?.muted == false

    /** Each audio publication with its track (null while not received). */
    val audioTrackPublications: List<Pair<TrackPublication, Track?>>
        get() = listOfNotNull(publications[Track.Source.MICROPHONE]).map { it to it.track }

    fun getTrackPublication(source: Track.Source): TrackPublication? = publications[source]
}
