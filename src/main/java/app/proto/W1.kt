package app.proto

/** Enum of a signal message field; [a] finds a value by its wire number. */
enum class W1(val number: Int) {
    UNRECOGNIZED(-1);

    companion object {
        /** The value with wire [number], or null when no value has it. */
        @JvmStatic
        fun a(number: Int): W1? = entries.firstOrNull { it != UNRECOGNIZED && it.number == number }
    }
}
