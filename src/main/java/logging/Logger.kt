package logging

/** The library's log front; the callers log only when a handler is installed. */
object Logger {
    /** How many log handlers are installed; none are. */
    @JvmStatic
    fun handlerCount(): Int = 0

    @JvmStatic
    fun logError(): Unit = TODO("[fragments]")

    @JvmStatic
    fun logEvent(): Unit = TODO("[fragments]")
}
