package room.event

/** Why a room was left (see [RoomLeave]); the cases GroupCall tells apart when a call ends. */
public enum class DisconnectReason {
    LOCAL,
    SERVER,
    LOST,
    CONNECT_FAILED,
}
