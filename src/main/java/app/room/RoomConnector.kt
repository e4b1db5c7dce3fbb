package app.room

import core.RoomSource
import io.livekit.android.room.a_2

/** Joins a room to its source and parts them again; the continuations wait for both. */
object RoomConnector {
    suspend fun attach(source: RoomSource, room: a_2): Unit = TODO("[fragments]")

    suspend fun detach(source: RoomSource, room: a_2): Unit = TODO("[fragments]")
}
