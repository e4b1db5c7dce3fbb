// Stand-in for WebRTC (org.webrtc): an encoder factory for simulcast; its StreamEncoderWrapper's
// b, c and d are the steps the q_2 callable runs, each giving whether the stream's encoder is set up.
package org.webrtc

class SimulcastAlignedVideoEncoderFactory {
    class StreamEncoderWrapper {
        @Volatile var ready = false

        companion object {
            /** Sets the stream's encoder up. */
            @JvmStatic
            fun b(wrapper: StreamEncoderWrapper): Any? {
                wrapper.ready = true
                return wrapper.ready
            }

            /** Releases the stream's encoder. */
            @JvmStatic
            fun c(wrapper: StreamEncoderWrapper): Any? {
                wrapper.ready = false
                return wrapper.ready
            }

            /** Only reads. */
            @JvmStatic
            fun d(wrapper: StreamEncoderWrapper): Any? = wrapper.ready
        }
    }
}
