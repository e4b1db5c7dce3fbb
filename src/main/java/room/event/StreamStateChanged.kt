package room.event

import room.event.l_2
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track.StreamState
import io.livekit.android.room.track.TrackPublication

/**
 * participant goes only to the base; publication and state stay here.
 */
public class StreamStateChanged(
    participant: Participant,
    val publication: TrackPublication,
    val streamState: StreamState,
) : l_2(participant)
