/*
 * Checks that RoomEvent objects pass unchanged and in order through EventStream to a collector,
 * and that each also exposes its payload through a room.event interface. It also checks that a
 * Room can be bound to only one RoomSource at a time through roomAttachContinuation and
 * roomDetachContinuation.
 */
package ru.cytelio.efir.app

import app.room.roomAttachContinuation
import app.room.roomDetachContinuation
import core.RoomSource
import io.livekit.android.events.*
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.*
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import room.event.*

class FragmentsRoomTest {
    @Test
    fun roomEventsReachTheCollectorWithWhatTheyCarry(): Unit = runBlocking {
        val room = Room(); val peer = RemoteParticipant(); val track = Track()
        val events = listOf(
            RoomEvent.Disconnected(room, DisconnectReason.LOST),
            RoomEvent.ParticipantDisconnected(room, peer),
            RoomEvent.TrackSubscribed(room, track, RemoteTrackPublication(), peer),
            PublicationMuted(room, TrackPublication(), Participant()),
            RoomEvent.Reconnecting(),
        )
        val got = mutableListOf<RoomEvent>()
        // EventStream wraps a flow; collecting it yields each event in the order emitted.
        EventStream<RoomEvent>(flowOf(*events.toTypedArray())).collect { got += it }
        assertEquals(events, got)
        // Casts to RoomLeave, ParticipantLeft and room.event.TrackSubscribed succeed and return
        // the reason, participant and track given to the constructors.
        assertEquals(DisconnectReason.LOST, (got[0] as RoomLeave).reason)
        assertSame(peer, (got[1] as ParticipantLeft).participant)
        assertSame(track, (got[2] as room.event.TrackSubscribed).track)
        // The first four events report type 12, while a RoomSnapshot reports the number it was
        // built with, here 3.
        assertEquals(listOf(12, 12, 12, 12, 3), got.take(4).map { (it as BaseRoomEvent).type } + RoomSnapshot(3).type)
    }

    @Test
    fun aRoomIsAttachedToOneSourceAtATime(): Unit = runBlocking {
        val room = Room(); val source = RoomSource(); val other = RoomSource()
        roomAttachContinuation(source, room)
        // Attaching the same source twice is allowed; attaching another source, detaching with a
        // source not attached, or detaching twice throws IllegalStateException.
        roomAttachContinuation(source, room)
        // runBlocking sits inside the lambda because assertThrows takes a plain, non-suspending
        // block.
        assertThrows(IllegalStateException::class.java) { runBlocking { roomAttachContinuation(other, room) } }
        assertThrows(IllegalStateException::class.java) { runBlocking { roomDetachContinuation(other, room) } }
        roomDetachContinuation(source, room)
        assertThrows(IllegalStateException::class.java) { runBlocking { roomDetachContinuation(source, room) } }
    }
}
