package room.event

import room.event.b_2
import room.event.x_2
import t0.D0_2

/**
 * room is dropped; only reason is kept, with type code 12.
 */
public class RoomLeave(
    room: D0_2,
    val reason: b_2,
) : x_2(12)
