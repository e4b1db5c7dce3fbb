/*
 * Suspends until RoomConnector.attach returns for the given source and LiveKit room.
 */
package app.room

import core.RoomSource
import io.livekit.android.room.Room

suspend fun roomAttachContinuation(source: RoomSource, room: Room) {
    RoomConnector.attach(source, room)
}
