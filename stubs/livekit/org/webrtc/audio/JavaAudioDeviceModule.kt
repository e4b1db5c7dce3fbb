// Stand-in for WebRTC as LiveKit ships it (livekit.org.webrtc): the audio device module and the
// callbacks it tells about recording and playback. There is no audio device here: recording and
// playout start and stop when asked, and no device error ever comes (so it takes no error callbacks).
package livekit.org.webrtc.audio

class JavaAudioDeviceModule(
    private val recordStateCallback: AudioRecordStateCallback? = null,
    private val trackStateCallback: AudioTrackStateCallback? = null,
) {
    @Volatile var recording = false; private set
    @Volatile var playing = false; private set
    @Volatile var released = false; private set

    @Synchronized
    fun startRecording() {
        if (recording || released) return
        recording = true
        recordStateCallback?.onWebRtcAudioRecordStart()
    }

    @Synchronized
    fun stopRecording() {
        if (!recording) return
        recording = false
        recordStateCallback?.onWebRtcAudioRecordStop()
    }

    @Synchronized
    fun startPlayout() {
        if (playing || released) return
        playing = true
        trackStateCallback?.onWebRtcAudioTrackStart()
    }

    @Synchronized
    fun stopPlayout() {
        if (!playing) return
        playing = false
        trackStateCallback?.onWebRtcAudioTrackStop()
    }

    /** Stops what runs and frees the device. */
    @Synchronized
    fun release() {
        stopRecording()
        stopPlayout()
        released = true
    }

    enum class AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

    enum class AudioTrackStartErrorCode { AUDIO_TRACK_START_EXCEPTION, AUDIO_TRACK_START_STATE_MISMATCH }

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
