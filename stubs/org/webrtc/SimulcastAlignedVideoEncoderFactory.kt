// Stand-in for WebRTC (org.webrtc): an encoder factory for simulcast; its StreamEncoderWrapper's
// initEncoder, releaseEncoder and isReady are the steps the ResultTask callable runs, each giving
// whether the stream's encoder is set up.
package org.webrtc

class SimulcastAlignedVideoEncoderFactory {
    class StreamEncoderWrapper {
        @Volatile var ready = false

        companion object {
            /** Sets the stream's encoder up. */
            @JvmStatic
            fun initEncoder(wrapper: StreamEncoderWrapper): Any? {
                wrapper.ready = true
                return wrapper.ready
            }

            /** Releases the stream's encoder. */
            @JvmStatic
            fun releaseEncoder(wrapper: StreamEncoderWrapper): Any? {
                wrapper.ready = false
                return wrapper.ready
            }

            /** Only reads. */
            @JvmStatic
            fun isReady(wrapper: StreamEncoderWrapper): Any? = wrapper.ready
        }
    }
}
