// Stand-in for WebRTC (org.webrtc.audio): the audio device module. Recording reads the microphone
// through android.media.AudioRecord (16-bit mono, 10 ms a buffer, as WebRTC's does) while a peer
// connection that sends audio is connected; each buffer goes to the samples callback and, as the
// media this stand-in carries, to the sinks of the other end's track that plays it.
package org.webrtc.audio

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArraySet
import org.webrtc.AudioTrack

interface AudioDeviceModule

class JavaAudioDeviceModule private constructor(private val samplesReady: SamplesReadyCallback?) : AudioDeviceModule {

    class AudioSamples(val channelCount: Int, val sampleRate: Int, val data: ByteArray)

    fun interface SamplesReadyCallback {
        fun onWebRtcAudioRecordSamplesReady(samples: AudioSamples)
    }

    class Builder internal constructor() {
        private var samplesReady: SamplesReadyCallback? = null
        fun setSamplesReadyCallback(callback: SamplesReadyCallback) = apply { samplesReady = callback }
        fun createAudioDeviceModule(): AudioDeviceModule = JavaAudioDeviceModule(samplesReady)
    }

    /** Remote tracks of the other ends, which play what this module records. */
    internal val heard = CopyOnWriteArraySet<AudioTrack>()
    @Volatile private var thread: Thread? = null

    @Synchronized
    internal fun startRecording() {
        if (thread != null) return
        // Set before it starts: the thread records while it is the module's thread.
        thread = Thread({ record() }, "webrtc-audio-record").also { it.isDaemon = true }
        thread?.start()
    }

    @Synchronized
    internal fun stopRecording() {
        thread?.interrupt()
        thread = null
    }

    private fun record() {
        val size = SR / 100 * 2
        val rec = try {
            AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(size * 4, AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)))
        } catch (_: Exception) { return }
        try {
            rec.startRecording()
            val me = Thread.currentThread()
            var ts = 0L
            while (thread === me) {
                val buf = ByteArray(size)
                if (rec.read(buf, 0, size) <= 0) break
                samplesReady?.onWebRtcAudioRecordSamplesReady(AudioSamples(1, SR, buf))
                for (t in heard) for (s in t.sinks) s.onData(ByteBuffer.wrap(buf), 16, SR, 1, size / 2, ts)
                ts += 10
                // 10 ms a buffer: a read that does not wait for the device is held to that pace.
                Thread.sleep(10)
            }
        } catch (_: InterruptedException) {
        } finally {
            try { rec.stop() } catch (_: Exception) {}
            rec.release()
        }
    }

    companion object {
        private const val SR = 48000

        @JvmStatic
        fun builder(context: Context) = Builder()
    }
}
