// Stand-in for WebRTC (org.webrtc): renders the frames it takes onto an EGL surface. There is no GL
// on the JVM: frames are taken and not drawn (GAPS.md section 6: no media). The statics are the
// steps the org.webrtc runnables (d_2, f_2, v_2) run.
package org.webrtc

import android.graphics.SurfaceTexture
import java.util.concurrent.CountDownLatch

class EglRenderer(name: String) : VideoSink {
    /** Told about frames a caller asked to see. */
    interface FrameListener

    fun init(sharedContext: EglBase.Context, configAttributes: IntArray, drawer: GlRectDrawer) {}

    fun setLayoutAspectRatio(layoutAspectRatio: Float) {}

    override fun onFrame(frame: VideoFrame) {}

    fun createEglSurface(surfaceTexture: SurfaceTexture) {}

    /** Drops the surface, then runs [completionCallback]. */
    fun releaseEglSurface(completionCallback: Runnable) {
        completionCallback.run()
    }

    fun release() {}

    companion object {
        @JvmStatic
        fun b(renderer: EglRenderer, latch: CountDownLatch, listener: FrameListener): Unit = TODO("[fragments]")

        @JvmStatic
        fun c(renderer: EglRenderer): Unit = TODO("[fragments]")

        @JvmStatic
        fun e(renderer: EglRenderer, latch: CountDownLatch): Unit = TODO("[fragments]")

        @JvmStatic
        fun g(renderer: EglRenderer, runnable: Runnable): Unit = TODO("[fragments]")
    }
}
