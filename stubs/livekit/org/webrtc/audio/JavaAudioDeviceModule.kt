// Stand-in for WebRTC as LiveKit ships it (livekit.org.webrtc): the audio device module and the
// callbacks it tells about recording and playback. There is no audio device here.
package livekit.org.webrtc.audio

class JavaAudioDeviceModule {
    fun release() {}

    enum class AudioRecordStartErrorCode

    enum class AudioTrackStartErrorCode

    interface AudioRecordErrorCallback {
        fun onWebRtcAudioRecordError(errorMessage: String)

        fun onWebRtcAudioRecordInitError(errorMessage: String)

        fun onWebRtcAudioRecordStartError(errorCode: AudioRecordStartErrorCode, errorMessage: String)
    }

    interface AudioRecordStateCallback {
        fun onWebRtcAudioRecordStart()

        fun onWebRtcAudioRecordStop()
    }

    interface AudioTrackErrorCallback {
        fun onWebRtcAudioTrackError(errorMessage: String)

        fun onWebRtcAudioTrackInitError(errorMessage: String)

        fun onWebRtcAudioTrackStartError(errorCode: AudioTrackStartErrorCode, errorMessage: String)
    }

    interface AudioTrackStateCallback {
        fun onWebRtcAudioTrackStart()

        fun onWebRtcAudioTrackStop()
    }
}
