package room.event

import room.event.C_2
import y0.D_2
import y0.G_2

/**
 * track goes only to the base; streamState is kept here.
 */
public class TrackStreamState(
    track: G_2,
    val streamState: D_2,
) : C_2(track)
