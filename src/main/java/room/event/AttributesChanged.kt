package room.event

import room.event.l_2
import w0.B_2

/** Participant event corresponding to attributes of [participant] update. */
public class AttributesChanged(
    participant: B_2,
    /** Attributes which have been updated. */
    val attributes: LinkedHashMap<*, *>,
    /** Participant's attributes before the update. */
    val oldAttributes: Map<*, *>,
) : l_2(participant)
