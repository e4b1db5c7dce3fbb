package tasks

import java.util.concurrent.Executors

/** Runs posted jobs one at a time on its own background thread. */
object TaskRunner {
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "TaskRunner").apply { isDaemon = true } }

    @JvmStatic
    fun post(job: Runnable) {
        worker.execute(job)
    }
}
