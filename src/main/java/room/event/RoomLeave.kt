/*
 * Open room event keeping only the reason; room is dropped, code 12.
 */
package room.event

import room.event.BaseRoomEvent
import room.event.DisconnectReason
import io.livekit.android.room.Room

public open class RoomLeave(
    room: Room,
    val reason: DisconnectReason,
) : BaseRoomEvent(12)
