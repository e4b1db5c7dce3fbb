package room.event

import io.livekit.android.events.RoomEvent

/** Base of the room events a room raises; [type] is the event's type code. */
public abstract class BaseRoomEvent(val type: Int) : RoomEvent
