/*
 * Scales and pans its first child with view transforms instead of a new layout. Pinch events go to
 * scaler, which zooms around the pinch focus; drags and double taps go to gestures only while no
 * pinch runs. Both write scale, tx and ty, and every change passes through apply(), which clamps
 * the shift to the child's scaled size before setting the transforms.
 */
package ru.cytelio.efir.app

import android.content.Context
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.FrameLayout

/** Контейнер с масштабированием щипком ([ScreenShareLogic.clampScale]) и панорамированием
 *  ([ScreenShareLogic.clampShift]). Драг одним пальцем сдвигает увеличенное, двойной тап сбрасывает. */
class ZoomFrame(ctx: Context) : FrameLayout(ctx) {
    var scale = 1f
        private set
    /**
     * Offsets of the child from its centred position, in pixels.
     */
    private var tx = 0f
    private var ty = 0f

    private val scaler = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            val next = ScreenShareLogic.clampScale(scale * d.scaleFactor)
            // Зум к точке щипка; сдвиг затем ограничивает apply().
            tx = ScreenShareLogic.zoomShift(tx, d.focusX - width / 2f, scale, next)
            ty = ScreenShareLogic.zoomShift(ty, d.focusY - height / 2f, scale, next)
            scale = next
            apply()
            return true
        }
    })
    private val gestures = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onDoubleTap(e: MotionEvent): Boolean { reset(); return true }
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // At 1x a drag is not consumed, so nothing moves.
            if (scale <= 1f) return false
            // The scroll distances are previous minus current positions, so subtracting them moves
            // the content with the finger.
            tx -= dx; ty -= dy; apply(); return true
        }
    })

    private fun apply() {
        // Only the first child is transformed; with no child nothing happens.
        val c = getChildAt(0) ?: return
        tx = ScreenShareLogic.clampShift(tx, c.width.toFloat(), scale, width.toFloat())
        ty = ScreenShareLogic.clampShift(ty, c.height.toFloat(), scale, height.toFloat())
        c.pivotX = c.width / 2f; c.pivotY = c.height / 2f
        c.scaleX = scale; c.scaleY = scale
        c.translationX = tx; c.translationY = ty
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b); apply() // новый размер — клампим к нему
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // A pinch sees every event; gestures skip events during a pinch so zooming does not also
        // pan or count as a double tap.
        scaler.onTouchEvent(e); if (!scaler.isInProgress) gestures.onTouchEvent(e)
        if (scale > 1f) parent?.requestDisallowInterceptTouchEvent(true) // увеличенное двигаем сами, родитель не перехватывает
        return true
    }

    fun reset() { scale = 1f; tx = 0f; ty = 0f; apply() }

    companion object {
        /**
         * A centred WRAP_CONTENT child means zero shift at 1x leaves the content in the middle.
         */
        fun centered() = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER)
    }
}
