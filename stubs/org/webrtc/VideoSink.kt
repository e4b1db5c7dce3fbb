// Stand-in for WebRTC (org.webrtc): what takes video frames.
package org.webrtc

interface VideoSink {
    fun onFrame(frame: VideoFrame)
}
