package room.event

/** Base of the room events; [type] is the event's type code. */
public abstract class x_2(val type: Int)
