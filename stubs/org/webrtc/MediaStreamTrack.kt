// Stand-in for WebRTC (org.webrtc): media tracks, their sources and what carries them. No media
// flows here: a track keeps its id, whether it is enabled and its sinks.
package org.webrtc

import java.util.concurrent.CopyOnWriteArraySet

abstract class MediaStreamTrack(private val id: String) {
    enum class MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    @Volatile private var on = true
    @Volatile var disposed = false
        private set

    fun id(): String = id

    fun enabled(): Boolean = on

    fun setEnabled(enabled: Boolean): Boolean {
        on = enabled
        return true
    }

    fun dispose() {
        disposed = true
    }
}

/** A track with sinks of type [S]. */
abstract class SinkTrack<S>(id: String) : MediaStreamTrack(id) {
    val sinks = CopyOnWriteArraySet<S>()

    fun addSink(sink: S) {
        sinks.add(sink)
    }

    fun removeSink(sink: S) {
        sinks.remove(sink)
    }
}

class AudioTrack(id: String) : SinkTrack<AudioTrackSink>(id)

class VideoTrack(id: String) : SinkTrack<VideoSink>(id)

class AudioSource

class MediaStream(@JvmField val id: String)

class RtpSender(private val track: MediaStreamTrack, val streamIds: List<String>) {
    fun track(): MediaStreamTrack = track
}

class RtpReceiver(private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack = track
}

/** A sender and receiver pair of one kind of media in a peer connection. */
class RtpTransceiver(val mediaType: MediaStreamTrack.MediaType)
