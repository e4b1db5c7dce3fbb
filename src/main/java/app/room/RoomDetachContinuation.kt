/*
 * Suspends until RoomConnector.detach returns for the given source and LiveKit room.
 */
package app.room

import core.RoomSource
import io.livekit.android.room.Room

suspend fun roomDetachContinuation(source: RoomSource, room: Room) {
    RoomConnector.detach(source, room)
}
