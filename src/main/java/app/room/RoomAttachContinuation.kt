package app.room

import core.RoomSource
import io.livekit.android.room.a_2

/**
 * Returns only once RoomConnector.attach completes; any exception it throws reaches the caller.
 */
suspend fun roomAttachContinuation(source: RoomSource, room: a_2) {
    RoomConnector.attach(source, room)
}
