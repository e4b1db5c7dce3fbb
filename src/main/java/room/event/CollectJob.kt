package room.event

import F1.f_2
import I1.b_2
import f1.y_2

/**
 * Coroutine block that collects this source into [collector].
 */
public fun f_2<*>.CollectJob(collector: b_2<Any?>): suspend y_2.() -> Unit = {
    this@CollectJob.o(collector)
}
