package audio

import android.media.AudioTrack

/** Plays audio from [source] into [audioTrack] (null when no track was made). */
class AudioTrackPlayer(@JvmField val source: Source, @JvmField val audioTrack: AudioTrack?) {
    /** Where the played audio comes from; closing it ends the supply. */
    fun interface Source {
        fun close()
    }

    fun stop() {
        audioTrack?.stop()
    }
}
