package app.room

import core.RoomSource
import io.livekit.android.room.a_2

/**
 * Returns only once RoomConnector.detach completes; any exception it throws reaches the caller.
 */
suspend fun roomDetachContinuation(source: RoomSource, room: a_2) {
    RoomConnector.detach(source, room)
}
