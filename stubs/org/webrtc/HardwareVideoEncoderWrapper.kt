// Stand-in for WebRTC (org.webrtc): wraps a hardware encoder; a and b are the steps the k_2
// runnable runs. There is no codec here: the wrapper keeps what it was set up with.
package org.webrtc

class HardwareVideoEncoderWrapper {
    @Volatile var settings: VideoEncoder.Settings? = null
    @Volatile var callback: VideoEncoder.Callback? = null

    /** How often the encoder was made again. */
    @Volatile var resets = 0

    companion object {
        /** Sets the encoder up with [settings], reporting to [callback]. */
        @JvmStatic
        fun a(wrapper: HardwareVideoEncoderWrapper, settings: VideoEncoder.Settings, callback: VideoEncoder.Callback) {
            wrapper.settings = settings
            wrapper.callback = callback
        }

        /** Drops the encoder and sets a new one up the same way. */
        @JvmStatic
        fun b(wrapper: HardwareVideoEncoderWrapper, settings: VideoEncoder.Settings, callback: VideoEncoder.Callback) {
            wrapper.resets++
            a(wrapper, settings, callback)
        }
    }
}
