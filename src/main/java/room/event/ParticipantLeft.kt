package room.event

import room.event.x_2
import t0.D0_2
import w0.F_2

/**
 * room is dropped; participant stays readable, with type code 12.
 */
public class ParticipantLeft(
    room: D0_2,
    val participant: F_2,
) : x_2(12)
