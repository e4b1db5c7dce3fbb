// Stand-in for the LiveKit client (io.livekit.android): the stream of events an object raises
// (Room.events), and collect, which hands each event to an action until the caller is cancelled.
package io.livekit.android.events

import kotlinx.coroutines.flow.Flow

class EventStream<out T>(val flow: Flow<T>)

suspend fun <T> EventStream<T>.collect(action: suspend (T) -> Unit) {
    flow.collect { action(it) }
}
