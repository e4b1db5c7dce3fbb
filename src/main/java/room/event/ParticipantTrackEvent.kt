package room.event

import room.event.ParticipantEvent
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteTrackPublication

/**
 * Event on a [publication] of [remoteParticipant].
 */
public class ParticipantTrackEvent(
    val remoteParticipant: RemoteParticipant,
    val publication: RemoteTrackPublication
) : ParticipantEvent(remoteParticipant)
