package callbacks

/** The `() -> Unit` lambda that the Java tasks hold, wrapped so Java can name its type. */
class ThunkAction(private val fn: () -> Unit) : () -> Unit {
    override fun invoke() = fn()
}
