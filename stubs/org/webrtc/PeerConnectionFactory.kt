// Stand-in for WebRTC (org.webrtc): the factory of peer connections, tracks and sources. There is no
// native library to load, so initializing only marks it done (the factory needs it, as WebRTC's does).
package org.webrtc

import android.content.Context

class PeerConnectionFactory private constructor() {

    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory()
        }
    }

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(config, observer)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)

    fun createVideoSource(isScreencast: Boolean) = VideoSource()

    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)

    companion object {
        @Volatile private var initialized = false

        @JvmStatic
        fun initialize(options: InitializationOptions) {
            initialized = true
        }

        @JvmStatic
        fun builder() = Builder()
    }
}
