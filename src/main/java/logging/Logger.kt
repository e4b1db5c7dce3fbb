package logging

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/** The library's log front; the callers log only when a handler is installed. */
object Logger {
    /** The installed handlers; each is told the priority ([Log.ERROR], [Log.VERBOSE]) of a line. */
    private val handlers = CopyOnWriteArrayList<(Int) -> Unit>()

    @JvmStatic
    fun install(handler: (Int) -> Unit) {
        handlers += handler
    }

    /** How many log handlers are installed. */
    @JvmStatic
    fun handlerCount(): Int = handlers.size

    @JvmStatic
    fun logError() {
        handlers.forEach { it(Log.ERROR) }
    }

    @JvmStatic
    fun logEvent() {
        handlers.forEach { it(Log.VERBOSE) }
    }
}
