// Stand-in for WebRTC (org.webrtc): wraps a hardware encoder; a and b are the steps the k_2
// runnable runs.
package org.webrtc

class HardwareVideoEncoderWrapper {
    companion object {
        @JvmStatic
        fun a(wrapper: HardwareVideoEncoderWrapper, settings: VideoEncoder.Settings, callback: VideoEncoder.Callback): Unit =
            TODO("[fragments]")

        @JvmStatic
        fun b(wrapper: HardwareVideoEncoderWrapper, settings: VideoEncoder.Settings, callback: VideoEncoder.Callback): Unit =
            TODO("[fragments]")
    }
}
