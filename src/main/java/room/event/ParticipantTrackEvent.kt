package room.event

import room.event.l_2
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteTrackPublication

/**
 * Event on a [publication] of [remoteParticipant].
 */
public class ParticipantTrackEvent(
    val remoteParticipant: RemoteParticipant,
    val publication: RemoteTrackPublication
) : l_2(remoteParticipant)
