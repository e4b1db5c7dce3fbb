// Stand-in for WebRTC (org.webrtc): an encoder factory for simulcast; its StreamEncoderWrapper's
// b, c and d are the steps the q_2 callable runs.
package org.webrtc

class SimulcastAlignedVideoEncoderFactory {
    class StreamEncoderWrapper {
        companion object {
            @JvmStatic
            fun b(wrapper: StreamEncoderWrapper): Any? = TODO("[fragments]")

            @JvmStatic
            fun c(wrapper: StreamEncoderWrapper): Any? = TODO("[fragments]")

            @JvmStatic
            fun d(wrapper: StreamEncoderWrapper): Any? = TODO("[fragments]")
        }
    }
}
