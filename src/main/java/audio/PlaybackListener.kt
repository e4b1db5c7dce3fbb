package audio

/** Told when audio playback starts and stops. */
interface PlaybackListener {
    fun onPlaybackStart()

    fun onPlaybackStop()
}
