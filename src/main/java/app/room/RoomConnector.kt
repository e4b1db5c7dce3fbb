package app.room

import core.RoomSource
import io.livekit.android.room.a_2
import java.util.concurrent.ConcurrentHashMap

/** Joins a room to its source and parts them again; the continuations wait for both. */
object RoomConnector {
    /** The source each attached room is joined to; a room has at most one. */
    private val sources = ConcurrentHashMap<a_2, RoomSource>()

    suspend fun attach(source: RoomSource, room: a_2) {
        val held = sources.putIfAbsent(room, source)
        check(held == null || held === source) { "room is attached to another source" }
    }

    suspend fun detach(source: RoomSource, room: a_2) {
        check(sources.remove(room, source)) { "room is not attached to this source" }
    }
}
