package room.event

import room.event.x_2
import t0.D0_2
import w0.F_2
import y0.G_2
import y0.v_2

/**
 * room and publication are dropped; track and participant stay readable.
 */
public class TrackSubscribed(
    room: D0_2,
    val track: G_2,
    publication: v_2,
    val participant: F_2,
) : x_2(12)
