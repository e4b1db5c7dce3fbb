// Stand-in for WebRTC (org.webrtc): the capturer of the screen through a media projection. There is
// no screen to capture here: it keeps the projection's permission result and whether it captures,
// and tells its observer, as the camera's capturer does.
package org.webrtc

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection

class ScreenCapturerAndroid(val permissionData: Intent, private val callback: MediaProjection.Callback) {
    private var observer: CapturerObserver? = null
    @Volatile var capturing = false
        private set

    fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver) {
        this.observer = observer
    }

    fun startCapture(width: Int, height: Int, framerate: Int) {
        capturing = true
        observer?.onCapturerStarted(true)
    }

    /** The projection ends with the capture, and its callback hears of it. */
    fun stopCapture() {
        if (!capturing) return
        capturing = false
        observer?.onCapturerStopped()
        callback.onStop()
    }

    fun dispose() {
        stopCapture()
        observer = null
    }
}
