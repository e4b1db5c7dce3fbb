package room.event

import room.event.ParticipantEvent
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.track.LocalTrackPublication

/**
 * Participant event, optionally built from a publication that is not kept.
 */
public class PublicationEvent : ParticipantEvent {
    /**
     * The publication is accepted but dropped; only participant reaches the base.
     */
    constructor(participant: LocalParticipant, publication: LocalTrackPublication) : super(participant)

    constructor(participant: Participant) : super(participant)
}
