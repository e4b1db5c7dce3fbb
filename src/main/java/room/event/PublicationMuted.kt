package room.event

import room.event.x_2
import t0.D0_2
import w0.B_2
import y0.I_2

/**
 * room is dropped; publication and participant stay readable, type code 12.
 */
public class PublicationMuted(
    room: D0_2,
    val publication: I_2,
    val participant: B_2,
) : x_2(12)
