package channelcompat

/** Runs before the update channel is created. */
object ChannelInit {
    /** Nothing has to be set up before that channel in this build. */
    fun prepare() {}
}
