// Stand-in for the LiveKit client (io.livekit.android): the stream of events an object raises
// (Room.events), and collect, which hands each event to an action until the caller is cancelled.
// Collecting runs room.event's CollectJob block.
package io.livekit.android.events

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import room.event.CollectJob

class EventStream<out T>(val flow: Flow<T>)

suspend fun <T> EventStream<T>.collect(action: suspend (T) -> Unit) = coroutineScope {
    @Suppress("UNCHECKED_CAST")
    flow.CollectJob(FlowCollector { action(it as T) })(this)
}
