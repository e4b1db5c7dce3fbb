package room.event

import room.event.b_2
import room.event.x_2
import io.livekit.android.room.Room

/**
 * room is dropped; only reason is kept, with type code 12.
 */
public open class RoomLeave(
    room: Room,
    val reason: b_2,
) : x_2(12)
