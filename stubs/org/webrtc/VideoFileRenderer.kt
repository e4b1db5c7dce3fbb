// Stand-in for WebRTC (org.webrtc): a sink that writes the frames it takes to a file. The statics
// are the steps the org.webrtc runnables (d_2, f_2, v_2) run.
package org.webrtc

import java.util.concurrent.CountDownLatch

class VideoFileRenderer : VideoSink {
    override fun onFrame(frame: VideoFrame): Unit = TODO("[fragments]")

    companion object {
        @JvmStatic
        fun a(renderer: VideoFileRenderer, buffer: VideoFrame.I420Buffer, frame: VideoFrame): Unit = TODO("[fragments]")

        @JvmStatic
        fun b(renderer: VideoFileRenderer, frame: VideoFrame): Unit = TODO("[fragments]")

        @JvmStatic
        fun c(renderer: VideoFileRenderer): Unit = TODO("[fragments]")

        @JvmStatic
        fun d(renderer: VideoFileRenderer, latch: CountDownLatch): Unit = TODO("[fragments]")
    }
}
