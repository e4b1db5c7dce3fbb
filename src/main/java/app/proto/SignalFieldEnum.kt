package app.proto

/** Enum of a signal message field; [forNumber] finds a value by its wire number. */
enum class SignalFieldEnum(val number: Int) {
    UNRECOGNIZED(-1);

    companion object {
        /** The value with wire [number], or null when no value has it. */
        @JvmStatic
        fun forNumber(number: Int): SignalFieldEnum? =
            entries.firstOrNull { it != UNRECOGNIZED && it.number == number }
    }
}
