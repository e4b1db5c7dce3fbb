// Stand-in for WebRTC (org.webrtc): renders the frames it takes onto an EGL surface. There is no GL
// on the JVM: frames are taken and not drawn. Its work runs on its own render thread, as the
// org.webrtc runnables (ReleaseTask, SinkPairTask, TargetArgumentTask) it posts there.
package org.webrtc

import android.graphics.SurfaceTexture
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class EglRenderer(private val name: String) : VideoSink {
    /** Told about frames a caller asked to see. */
    interface FrameListener

    private val lock = Any()
    private var renderThread: ExecutorService? = null
    private var pendingFrame: VideoFrame? = null

    /** The surface frames would be drawn on (null: none). */
    @Volatile var surface: SurfaceTexture? = null
    @Volatile var rendered = 0
    val frameListeners = CopyOnWriteArraySet<FrameListener>()

    fun init(sharedContext: EglBase.Context, configAttributes: IntArray, drawer: GlRectDrawer) {
        synchronized(lock) {
            if (renderThread == null) renderThread = Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } }
        }
    }

    fun setLayoutAspectRatio(layoutAspectRatio: Float) {}

    override fun onFrame(frame: VideoFrame) {
        synchronized(lock) {
            val thread = renderThread ?: return
            pendingFrame = frame
            thread.execute(ReleaseTask(2, this))
        }
    }

    fun createEglSurface(surfaceTexture: SurfaceTexture) {
        synchronized(lock) { renderThread?.execute { surface = surfaceTexture } }
    }

    /** Drops the surface, then runs [completionCallback]. */
    fun releaseEglSurface(completionCallback: Runnable) {
        synchronized(lock) {
            val thread = renderThread
            if (thread == null) completionCallback.run() else thread.execute(TargetArgumentTask(this, 1, completionCallback))
        }
    }

    /** Frees what the render thread holds, waits for it and ends the thread. */
    fun release() {
        val thread = synchronized(lock) { renderThread.also { renderThread = null } } ?: return
        val latch = CountDownLatch(1)
        thread.execute(TargetArgumentTask(this, 2, latch))
        latch.await()
        thread.shutdown()
    }

    companion object {
        /** Stops telling [listener] about frames, then lets the waiting caller on. */
        @JvmStatic
        fun removeFrameListener(renderer: EglRenderer, latch: CountDownLatch, listener: FrameListener) {
            renderer.frameListeners.remove(listener)
            latch.countDown()
        }

        /** Renders the frame taken last, if there is a surface to render on. */
        @JvmStatic
        fun renderPendingFrame(renderer: EglRenderer) {
            val frame = synchronized(renderer.lock) { renderer.pendingFrame.also { renderer.pendingFrame = null } }
            if (frame != null && renderer.surface != null) renderer.rendered++
        }

        /** Frees the surface, the pending frame and the listeners, then lets the waiting caller on. */
        @JvmStatic
        fun releaseOnRenderThread(renderer: EglRenderer, latch: CountDownLatch) {
            renderer.surface = null
            synchronized(renderer.lock) { renderer.pendingFrame = null }
            renderer.frameListeners.clear()
            latch.countDown()
        }

        /** Drops the surface, then runs [runnable]. */
        @JvmStatic
        fun releaseSurfaceThen(renderer: EglRenderer, runnable: Runnable) {
            renderer.surface = null
            runnable.run()
        }
    }
}
