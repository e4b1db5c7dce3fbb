package app.room

import core.RoomSource
import io.livekit.android.room.Room
import java.util.concurrent.ConcurrentHashMap

/** Joins a room to its source and parts them again; the continuations wait for both. */
object RoomConnector {
    /** The source each attached room is joined to; a room has at most one. */
    private val sources = ConcurrentHashMap<Room, RoomSource>()

    suspend fun attach(source: RoomSource, room: Room) {
        val held = sources.putIfAbsent(room, source)
        check(held == null || held === source) { "room is attached to another source" }
    }

    suspend fun detach(source: RoomSource, room: Room) {
        check(sources.remove(room, source)) { "room is not attached to this source" }
    }
}
