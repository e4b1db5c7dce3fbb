package callbacks

/** A one-value callback lambda (`(String?) -> Unit`, `(Boolean) -> Unit`) that the Java tasks hold,
 *  wrapped so Java can name its type. */
class ResultCallback<T>(private val fn: (T) -> Unit) : (T) -> Unit {
    override fun invoke(value: T) = fn(value)
}
