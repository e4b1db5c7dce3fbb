/*
 * Room event holding a publication and a participant; room is not stored, and the code is fixed at
 * 12.
 */
package room.event

import room.event.BaseRoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.TrackPublication

public class PublicationMuted(
    room: Room,
    val publication: TrackPublication,
    val participant: Participant,
) : BaseRoomEvent(12)
