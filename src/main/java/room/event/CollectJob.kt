package room.event

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine block that collects this source into [collector].
 */
public fun Flow<*>.CollectJob(collector: FlowCollector<Any?>): suspend CoroutineScope.() -> Unit = {
    this@CollectJob.collect(collector)
}
