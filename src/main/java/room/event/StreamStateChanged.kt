/*
 * Participant event keeping a publication and its stream state; the participant is passed to the
 * base class and has no field here.
 */
package room.event

import room.event.ParticipantEvent
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track.StreamState
import io.livekit.android.room.track.TrackPublication

public class StreamStateChanged(
    participant: Participant,
    val publication: TrackPublication,
    val streamState: StreamState,
) : ParticipantEvent(participant)
