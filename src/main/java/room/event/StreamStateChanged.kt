package room.event

import room.event.l_2
import w0.B_2
import y0.D_2
import y0.I_2

/**
 * participant goes only to the base; publication and state stay here.
 */
public class StreamStateChanged(
    participant: B_2,
    val publication: I_2,
    val streamState: D_2,
) : l_2(participant)
