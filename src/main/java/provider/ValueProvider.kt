package provider

/** Gives a value on every [get]. */
interface ValueProvider {
    fun get(): Any?
}
