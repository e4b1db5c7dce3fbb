/*
 * Open room event keeping the track and the remote participant; room and publication are dropped,
 * and the code is fixed at 12.
 */
package room.event

import room.event.BaseRoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.RemoteTrackPublication

public open class TrackSubscribed(
    room: Room,
    val track: Track,
    publication: RemoteTrackPublication,
    val participant: RemoteParticipant,
) : BaseRoomEvent(12)
