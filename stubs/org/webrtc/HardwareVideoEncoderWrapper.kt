// Stand-in for WebRTC (org.webrtc): wraps a hardware encoder; initEncoder and resetEncoder are the
// steps the EncoderWrapperTask runnable runs. There is no codec here: the wrapper keeps what it was set up with.
package org.webrtc

class HardwareVideoEncoderWrapper {
    @Volatile var settings: VideoEncoder.Settings? = null
    @Volatile var callback: VideoEncoder.Callback? = null

    /** How often the encoder was made again. */
    @Volatile var resets = 0

    companion object {
        /** Sets the encoder up with [settings], reporting to [callback]. */
        @JvmStatic
        fun initEncoder(wrapper: HardwareVideoEncoderWrapper, settings: VideoEncoder.Settings, callback: VideoEncoder.Callback) {
            wrapper.settings = settings
            wrapper.callback = callback
        }

        /** Drops the encoder and sets a new one up the same way. */
        @JvmStatic
        fun resetEncoder(wrapper: HardwareVideoEncoderWrapper, settings: VideoEncoder.Settings, callback: VideoEncoder.Callback) {
            wrapper.resets++
            initEncoder(wrapper, settings, callback)
        }
    }
}
