package room.event

import room.event.x_2
import t0.D0_2
import w0.B_2
import y0.I_2

/** Room event; its constructor arguments other than the type code are not kept. */
public class RoomSnapshot : x_2 {
    constructor(room: D0_2, speakers: List<*>) : super(12)

    constructor(room: D0_2, participant: B_2, kind: Int) : super(12)

    constructor(room: D0_2, publication: I_2, participant: B_2) : super(12)

    /**
     * The only constructor whose type code the caller picks; the others pass 12.
     */
    constructor(kind: Int) : super(kind)
}
