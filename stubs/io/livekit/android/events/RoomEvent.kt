// Stand-in for the LiveKit client (io.livekit.android): what a room raises while it lives. Every room
// event of package room.event (base BaseRoomEvent) is a RoomEvent; Disconnected,
// ParticipantDisconnected and TrackSubscribed are its RoomLeave, ParticipantLeft and TrackSubscribed
// under their LiveKit names.
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import room.event.DisconnectReason
import room.event.ParticipantLeft
import room.event.RoomLeave

interface RoomEvent {
    /** The room is closed, for [reason]; it will raise nothing more. */
    class Disconnected(room: Room, reason: DisconnectReason) : RoomLeave(room, reason)

    /** The link to the room broke and is being made again. */
    class Reconnecting : RoomEvent

    /** The link is back after [Reconnecting]. */
    class Reconnected : RoomEvent

    /** Someone joined the room. */
    class ParticipantConnected : RoomEvent

    /** Someone left the room. */
    class ParticipantDisconnected(room: Room, participant: RemoteParticipant) : ParticipantLeft(room, participant)

    /** We now receive a track of another participant. */
    class TrackSubscribed(room: Room, track: Track, publication: RemoteTrackPublication, participant: RemoteParticipant) :
        room.event.TrackSubscribed(room, track, publication, participant)
}
