/*
 * Checks the org.webrtc task classes, each of which runs one step on its target chosen by a
 * number. Every case builds the target, runs the task and checks the flag or counter that step
 * sets. EglRenderer's release callback must run on its own render thread. A target of the wrong
 * type for the chosen number throws ClassCastException.
 */
package ru.cytelio.efir.app

import org.junit.Assert.*
import org.junit.Test
import org.webrtc.*
import org.webrtc.SimulcastAlignedVideoEncoderFactory.StreamEncoderWrapper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class FragmentsWebrtcTest {
    @Test
    fun rendererRunsItsReleaseStepsOnItsRenderThread() {
        val renderer = EglRenderer("t")
        renderer.init(object : EglBase.Context {}, EglBase.CONFIG_PLAIN, GlRectDrawer())
        val ran = CountDownLatch(1)
        var thread = ""
        // The callback records the name of the thread it runs on, which must be the renderer's
        // thread named by its constructor argument.
        renderer.releaseEglSurface { thread = Thread.currentThread().name; ran.countDown() }
        assertTrue(ran.await(5, TimeUnit.SECONDS))
        assertEquals("t", thread)
        renderer.release()
    }

    @Test
    fun eachKindRunsItsOwnStep() {
        val frame = VideoFrame(640, 480)
        val c10 = EglBase10Impl.EglConnection(); val c14 = EglBase14Impl.EglConnection(); val file = VideoFileRenderer()
        var released = ""
        val conn = object : EglBase.EglConnection { override fun release() { released += "conn " } }
        val buffer = object : VideoFrame.I420Buffer { override fun release() { released += "buffer " } }
        // Numbers 0 and 1 release EglBase10 and EglBase14 connections, 3 a generic connection, 4
        // an I420 buffer, and 5 closes the file renderer.
        ReleaseTask(0, c10).run(); ReleaseTask(1, c14).run(); ReleaseTask(3, conn).run()
        ReleaseTask(4, buffer).run(); ReleaseTask(5, file).run()
        assertTrue(c10.released && c14.released && file.closed && released == "conn buffer ")
        // Number 1 expects an EglBase14 connection, so an EglBase10 one throws.
        assertThrows(ClassCastException::class.java) { ReleaseTask(1, c10).run() }

        val renderer = EglRenderer("r")
        val listener = object : EglRenderer.FrameListener {}
        renderer.frameListeners += listener
        val latch = CountDownLatch(2)
        // Between these four tasks the renderer loses its listener, the latch goes from 2 to 0,
        // and the file renderer writes one frame, renders one and releases its rendering.
        SinkPairTask(renderer, latch, listener, 0).run()
        SinkPairTask(file, buffer, frame, 1).run()
        TargetArgumentTask(file, 3, frame).run(); TargetArgumentTask(file, 4, latch).run()
        assertTrue(renderer.frameListeners.isEmpty() && latch.count == 0L && file.renderReleased)
        assertEquals(1 to 1, file.written to file.rendered)

        val texture = TextureBufferImpl()
        var monitored: TextureBufferImpl? = null
        // Number 0 hands the buffer to the given RefCountMonitor's onRelease and leaves its count
        // at 0.
        TargetArgumentTask(texture, 0, object : TextureBufferImpl.RefCountMonitor { override fun onRelease(buffer: TextureBufferImpl) { monitored = buffer } }).run()
        assertTrue(monitored === texture && texture.refCount == 0)
        assertEquals(1, ResultTask(3, texture).call())
        var sunk: VideoFrame? = null
        val source = VideoSource().apply { sink = object : VideoSink { override fun onFrame(frame: VideoFrame) { sunk = frame } } }
        // Number 5 on a VideoSource passes the frame straight to its sink.
        TargetArgumentTask(source, 5, frame).run()
        assertSame(frame, sunk)

        val egl = EglThread()
        // Number 0 releases the EGL thread without quitting it; number 1 quits it.
        EglThreadTask(egl, 0).run(); assertTrue(egl.released && !egl.quit)
        EglThreadTask(egl, 1).run(); assertTrue(egl.quit)
        val enc = HardwareVideoEncoderWrapper(); val settings = VideoEncoder.Settings(); val cb = object : VideoEncoder.Callback {}
        // Number 0 stores the settings without a reset; number 1 resets once.
        EncoderWrapperTask(enc, settings, cb, 0).run(); assertTrue(enc.settings === settings && enc.resets == 0)
        EncoderWrapperTask(enc, settings, cb, 1).run(); assertEquals(1, enc.resets)
        val sync = RenderSynchronizer()
        RenderSynchronizerTask(sync, 0).run(); assertTrue(sync.running)
        RenderSynchronizerTask(sync, 1).run(); assertFalse(sync.running)
        val stream = StreamEncoderWrapper()
        // Results depend on the wrapper's state: 0 and 2 give true, and after 1 gives false, 2
        // also gives false.
        assertEquals(listOf(true, true, false, false), listOf(0, 2, 1, 2).map { ResultTask(it, stream).call() })
        val helper = SurfaceTextureHelper()
        // Number 0 starts listening and 1 returns one texture; 2 stops listening without
        // disposing, and 3 disposes.
        SurfaceTextureHelperTask(helper, 0).run(); SurfaceTextureHelperTask(helper, 1).run(); assertTrue(helper.listening && helper.returned == 1)
        SurfaceTextureHelperTask(helper, 2).run(); assertFalse(helper.listening || helper.disposed)
        SurfaceTextureHelperTask(helper, 3).run(); assertTrue(helper.disposed)
    }
}
