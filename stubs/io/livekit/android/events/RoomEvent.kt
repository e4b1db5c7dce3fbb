// Stand-in for the LiveKit client (io.livekit.android): what a room raises while it lives.
package io.livekit.android.events

sealed class RoomEvent {
    /** The room is closed; it will raise nothing more. */
    class Disconnected : RoomEvent()

    /** The link to the room broke and is being made again. */
    class Reconnecting : RoomEvent()

    /** The link is back after [Reconnecting]. */
    class Reconnected : RoomEvent()

    /** Someone joined the room. */
    class ParticipantConnected : RoomEvent()

    /** Someone left the room. */
    class ParticipantDisconnected : RoomEvent()

    /** We now receive a track of another participant. */
    class TrackSubscribed : RoomEvent()
}
