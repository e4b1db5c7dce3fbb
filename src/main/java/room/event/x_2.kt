package room.event

import io.livekit.android.events.RoomEvent

/** Base of the room events a room raises; [type] is the event's type code. */
public abstract class x_2(val type: Int) : RoomEvent
