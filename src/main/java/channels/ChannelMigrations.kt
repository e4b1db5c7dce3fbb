package channels

/** Runs before each call channel is created. */
object ChannelMigrations {
    /** Channels of older builds are removed by ChannelSetters.deleteLegacy; nothing else moves. */
    fun migrate() {}
}
