package ru.cytelio.efir.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import callbacks.ThunkAction
import java.nio.ByteBuffer
import org.webrtc.EglBase
import org.webrtc.RTCStatsReport

/** One native 1:1 call: signalling over [TinodeLink] in the 1:1 topic, media over WebRTC. */
class NativeCall(val topic: String, val audioOnly: Boolean, phase: Phase) {

    enum class Phase { INCOMING, OUTGOING, CONNECTED, ENDED }

    val main = Handler(Looper.getMainLooper())

    var phase = phase
        private set

    /** Seq of the call message in the topic; null until it is known. */
    var callId: Int? = null

    var held = false
        private set

    var peerPhoto: Bitmap? = null

    fun setHeld(on: Boolean) {
        TODO("[call-extras]")
    }

    fun setMuted(on: Boolean) {
        TODO("[calls]")
    }

    /** The network came ("available") or went ("lost"). */
    fun netChanged(why: String) {
        TODO("[call-extras]")
    }

    /** Results of creating an offer or answer. */
    class Sdp {
        companion object {
            @JvmStatic
            fun onSdpResult(call: NativeCall, sdp: Sdp, text: String) {
                TODO("[calls]")
            }

            @JvmStatic
            fun onSdpError(call: NativeCall, sdp: Sdp, text: String) {
                TODO("[calls]")
            }
        }
    }

    companion object {
        /** The EGL context shared by the renderers. */
        val egl: EglBase
            get() = TODO("[calls]")

        @JvmStatic
        fun runAction(action: ThunkAction) = action()

        /** Remote audio of [call] (16-bit PCM and its format). */
        @JvmStatic
        fun onAudioData(call: NativeCall, data: ByteBuffer, bitsPerSample: Int, sampleRate: Int, channels: Int, frames: Int, timestamp: Long) {
            TODO("[calls]")
        }

        @JvmStatic
        fun onStatsReport(tag: String, stats: RTCStatsReport) {
            TODO("[calls]")
        }
    }
}
