// Stand-in for WebRTC (org.webrtc): the cameras and their capturer. There is no camera here: the
// device has a back camera "0" and a front camera "1", and a capturer only keeps its state.
package org.webrtc

import android.content.Context

class Camera2Enumerator(context: Context) {
    val deviceNames: Array<String> get() = arrayOf("0", "1")

    fun isFrontFacing(deviceName: String): Boolean = deviceName == "1"

    /**
     * Ignores the events handler, which WebRTC's enumerator hands to the capturer it creates.
     */
    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        Camera2Capturer(deviceName)
}

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
    fun onFrameCaptured(frame: VideoFrame)
}

interface CameraVideoCapturer {
    interface CameraEventsHandler

    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)
        fun onCameraSwitchError(errorDescription: String)
    }

    fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun switchCamera(handler: CameraSwitchHandler?)
    fun dispose()
}

class Camera2Capturer(@Volatile var deviceName: String) : CameraVideoCapturer {
    private var observer: CapturerObserver? = null
    @Volatile var capturing = false
        private set

    override fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver) {
        this.observer = observer
    }

    /**
     * Reports success at once and ignores the size and rate, whereas WebRTC opens the camera
     * asynchronously first.
     */
    override fun startCapture(width: Int, height: Int, framerate: Int) {
        capturing = true
        observer?.onCapturerStarted(true)
    }

    override fun stopCapture() {
        if (!capturing) return
        capturing = false
        observer?.onCapturerStopped()
    }

    override fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler?) {
        deviceName = if (deviceName == "1") "0" else "1"
        handler?.onCameraSwitchDone(deviceName == "1")
    }

    override fun dispose() {
        stopCapture()
        observer = null
    }
}
