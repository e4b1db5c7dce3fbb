package ru.cytelio.efir.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.min
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/**
 * TextureView, который сам рендерит входящий WebRTC-кадр через свой [EglRenderer]
 * (VideoSink → GPU → поверхность).
 *
 * Жизненный цикл: ctor → EglRenderer.init (без поверхности) + слушатель; при созданной поверхности
 * [onSurfaceTextureAvailable] → createEglSurface(st); [onFrame] шлёт кадры;
 * [onSurfaceTextureDestroyed] → синхронный releaseEglSurface + true.
 * [release] освобождает рендерер (однократно).
 */
@SuppressLint("ViewConstructor")
class ScreenTextureView(ctx: Context) : TextureView(ctx), TextureView.SurfaceTextureListener, VideoSink {

    private val renderer = EglRenderer("azm-screen")
    private val main = Handler(Looper.getMainLooper())
    private var released = false

    // Текущий размер кадра — для центрированного fit по аспекту кадра (onMeasure).
    @Volatile private var frameW = 0
    /**
     * Volatile because onFrame runs off the main thread while onMeasure reads these fields on it.
     */
    @Volatile private var frameH = 0

    init {
        // Рендерер стартует без поверхности; она создаётся в onSurfaceTextureAvailable.
        renderer.init(NativeCall.egl.eglBaseContext, EglBase.CONFIG_PLAIN, GlRectDrawer())
        surfaceTextureListener = this
        // Прозрачный фон: вне видео виден фон под вьюхой.
        isOpaque = false
    }

    override fun onFrame(frame: VideoFrame) {
        val w = frame.rotatedWidth
        val h = frame.rotatedHeight
        if (w != frameW || h != frameH) {
            frameW = w
            frameH = h
            // A zero-height frame sends aspect 0f instead of dividing by zero.
            renderer.setLayoutAspectRatio(if (h > 0) w.toFloat() / h.toFloat() else 0f)
            // requestLayout must run on the main thread, so it is posted.
            main.post { requestLayout() }            // пересчитать measure под новый кадровый аспект
        }
        renderer.onFrame(frame)
    }

    /** Размер самой TextureView — кадр, вписанный по аспекту в доступный бокс. */
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val cw = MeasureSpec.getSize(widthSpec)
        val ch = MeasureSpec.getSize(heightSpec)
        val w = frameW
        val h = frameH
        // Until the first frame arrives, or with an unbounded box, the view takes the whole box.
        if (w <= 0 || h <= 0 || cw <= 0 || ch <= 0) {
            setMeasuredDimension(cw, ch)
            return
        }
        // Example: box 1080x1920 and frame 1920x1080 gives s = min(0.5625, 1.78) = 0.5625, so the
        // view measures 1080x607.
        val s = min(cw / w.toFloat(), ch / h.toFloat())
        setMeasuredDimension((w * s).toInt().coerceAtLeast(1), (h * s).toInt().coerceAtLeast(1))
    }

    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        // After release() no EGL surface is created on the released renderer.
        if (!released) renderer.createEglSurface(st)
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        // Синхронно отпустить GL-поверхность до ухода SurfaceTexture.
        val latch = CountDownLatch(1)
        renderer.releaseEglSurface { latch.countDown() }
        // Waits at most 500 ms, and an interrupt is swallowed. Returning true lets TextureView
        // release the SurfaceTexture itself.
        try { latch.await(500, TimeUnit.MILLISECONDS) } catch (e: InterruptedException) {}
        return true
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}

    /** Однократное освобождение рендерера. */
    fun release() {
        // Repeated calls do nothing.
        if (released) return
        released = true
        renderer.release()
    }
}
