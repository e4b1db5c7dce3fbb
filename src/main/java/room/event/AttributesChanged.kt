package room.event

import room.event.l_2
import io.livekit.android.room.participant.Participant

/** Participant event corresponding to attributes of [participant] update. */
public class AttributesChanged(
    participant: Participant,
    /** Attributes which have been updated. */
    val attributes: LinkedHashMap<*, *>,
    /** Participant's attributes before the update. */
    val oldAttributes: Map<*, *>,
) : l_2(participant)
