// Stand-in for the LiveKit client (io.livekit.android): the entry point that makes rooms.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room()
}
