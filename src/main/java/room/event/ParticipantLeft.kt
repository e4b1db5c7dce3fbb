/*
 * Open room event keeping only the remote participant; room is dropped, and the code is fixed at
 * 12.
 */
package room.event

import room.event.BaseRoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant

public open class ParticipantLeft(
    room: Room,
    val participant: RemoteParticipant,
) : BaseRoomEvent(12)
