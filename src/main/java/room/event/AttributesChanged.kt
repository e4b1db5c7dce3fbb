package room.event

import room.event.ParticipantEvent
import io.livekit.android.room.participant.Participant

/** Participant event corresponding to attributes of [participant] update. */
public class AttributesChanged(
    participant: Participant,
    /** Attributes which have been updated. */
    val attributes: LinkedHashMap<*, *>,
    /** Participant's attributes before the update. */
    val oldAttributes: Map<*, *>,
) : ParticipantEvent(participant)
