// Stand-in for WebRTC (org.webrtc): a source of local video; b is the step the v_2 runnable runs.
package org.webrtc

class VideoSource {
    companion object {
        @JvmStatic
        fun b(source: VideoSource, frame: VideoFrame): Unit = TODO("[fragments]")
    }
}
