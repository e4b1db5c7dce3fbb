package room.event

import room.event.x_2
import t0.D0_2
import w0.B_2

/**
 * room, participant and attributes are dropped; only oldAttributes stays readable.
 */
public class AttributesUpdate(
    room: D0_2,
    participant: B_2,
    attributes: LinkedHashMap<*, *>,
    val oldAttributes: Map<*, *>,
) : x_2(12)
