// Stand-in for WebRTC (org.webrtc): the factory of peer connections, tracks and sources. There is no
// native library to load, so initializing only marks it done (the factory needs it, as WebRTC's does).
package org.webrtc

import android.content.Context
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

class PeerConnectionFactory private constructor(private val adm: JavaAudioDeviceModule?) {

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
        private var adm: AudioDeviceModule? = null

        fun setAudioDeviceModule(audioDeviceModule: AudioDeviceModule) = apply { adm = audioDeviceModule }

        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory(adm as? JavaAudioDeviceModule)
        }
    }

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(config, observer, adm)

    /**
     * Constraints are ignored here, whereas WebRTC passes them to its native audio source.
     */
    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)

    fun createVideoSource(isScreencast: Boolean) = VideoSource()

    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)

    companion object {
        @Volatile private var initialized = false

        @JvmStatic
        fun initialize(options: InitializationOptions) {
            // Only sets the flag and ignores options, unlike WebRTC, which loads its native
            // library here.
            initialized = true
        }

        @JvmStatic
        fun builder() = Builder()
    }
}
