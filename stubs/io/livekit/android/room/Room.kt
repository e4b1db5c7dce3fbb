// Stand-in for the LiveKit client (io.livekit.android): a room, its participants and its events.
// Rooms live in this process, keyed by URL and room name (GAPS.md section 6).
package io.livekit.android.room

import io.livekit.android.events.EventStream
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant

class Room {
    val events: EventStream<RoomEvent> get() = TODO("[group-call]")

    val localParticipant: LocalParticipant get() = TODO("[group-call]")

    /** The others in the room, by participant sid. */
    val remoteParticipants: Map<String, RemoteParticipant> get() = TODO("[group-call]")

    suspend fun connect(url: String, token: String): Unit = TODO("[group-call]")

    fun disconnect(): Unit = TODO("[group-call]")

    fun release(): Unit = TODO("[group-call]")
}
