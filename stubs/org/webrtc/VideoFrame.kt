// Stand-in for WebRTC (org.webrtc): one video frame, with its size after rotation.
package org.webrtc

class VideoFrame(val rotatedWidth: Int, val rotatedHeight: Int) {
    /** A frame buffer in I420 layout. */
    interface I420Buffer {
        fun release()
    }
}
