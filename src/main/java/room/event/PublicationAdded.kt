/*
 * Participant event whose remote participant goes to the base class and is also kept, together
 * with its publication.
 */
package room.event

import room.event.ParticipantEvent
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteTrackPublication

public class PublicationAdded(
    val remoteParticipant: RemoteParticipant,
    val publication: RemoteTrackPublication,
) : ParticipantEvent(remoteParticipant)
