// Stand-in for WebRTC (org.webrtc): a sink that writes the frames it takes to a file. The statics
// are the steps the org.webrtc runnables (d_2, f_2, v_2) run. Frames carry no pixels here, so it
// counts them instead of writing them.
package org.webrtc

import java.util.concurrent.CountDownLatch

class VideoFileRenderer : VideoSink {
    /** Frames taken for rendering, and frames written out. */
    @Volatile var rendered = 0
    @Volatile var written = 0

    /** The render side is freed (d), the file is closed (c). */
    @Volatile var renderReleased = false
    @Volatile var closed = false

    override fun onFrame(frame: VideoFrame) {
        v_2(this, 3, frame).run()
    }

    companion object {
        /** Writes one rendered image of [frame] and lets its [buffer] go. */
        @JvmStatic
        fun a(renderer: VideoFileRenderer, buffer: VideoFrame.I420Buffer, frame: VideoFrame) {
            renderer.written++
            buffer.release()
        }

        /** Renders [frame]. */
        @JvmStatic
        fun b(renderer: VideoFileRenderer, frame: VideoFrame) {
            renderer.rendered++
        }

        /** Closes the file. */
        @JvmStatic
        fun c(renderer: VideoFileRenderer) {
            renderer.closed = true
        }

        /** Frees the render side, then lets the waiting caller on. */
        @JvmStatic
        fun d(renderer: VideoFileRenderer, latch: CountDownLatch) {
            renderer.renderReleased = true
            latch.countDown()
        }
    }
}
