package room.event

import room.event.BaseRoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.TrackPublication

/** Room event; its constructor arguments other than the type code are not kept. */
public class RoomSnapshot : BaseRoomEvent {
    constructor(room: Room, speakers: List<*>) : super(12)

    constructor(room: Room, participant: Participant, kind: Int) : super(12)

    constructor(room: Room, publication: TrackPublication, participant: Participant) : super(12)

    /**
     * The only constructor whose type code the caller picks; the others pass 12.
     */
    constructor(kind: Int) : super(kind)
}
