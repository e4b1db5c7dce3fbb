/*
 * Room event keeping only oldAttributes; room, participant and attributes are dropped, and the
 * code is fixed at 12.
 */
package room.event

import room.event.BaseRoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant

public class AttributesUpdate(
    room: Room,
    participant: Participant,
    attributes: LinkedHashMap<*, *>,
    val oldAttributes: Map<*, *>,
) : BaseRoomEvent(12)
