// Stand-in for WebRTC (org.webrtc): a sink that writes the frames it takes to a file. The statics
// are the steps the org.webrtc runnables (ReleaseTask, SinkPairTask, TargetArgumentTask) run.
// Frames carry no pixels here, so it counts them instead of writing them.
package org.webrtc

import java.util.concurrent.CountDownLatch

class VideoFileRenderer : VideoSink {
    /** Frames taken for rendering, and frames written out. */
    @Volatile var rendered = 0
    @Volatile var written = 0

    /** The render side is freed (releaseRenderSide), the file is closed (closeFile). */
    @Volatile var renderReleased = false
    @Volatile var closed = false

    override fun onFrame(frame: VideoFrame) {
        TargetArgumentTask(this, 3, frame).run()
    }

    companion object {
        /** Writes one rendered image of [frame] and lets its [buffer] go. */
        @JvmStatic
        fun writeFrame(renderer: VideoFileRenderer, buffer: VideoFrame.I420Buffer, frame: VideoFrame) {
            renderer.written++
            buffer.release()
        }

        /** Renders [frame]. */
        @JvmStatic
        fun renderFrame(renderer: VideoFileRenderer, frame: VideoFrame) {
            renderer.rendered++
        }

        /** Closes the file. */
        @JvmStatic
        fun closeFile(renderer: VideoFileRenderer) {
            renderer.closed = true
        }

        /** Frees the render side, then lets the waiting caller on. */
        @JvmStatic
        fun releaseRenderSide(renderer: VideoFileRenderer, latch: CountDownLatch) {
            renderer.renderReleased = true
            latch.countDown()
        }
    }
}
