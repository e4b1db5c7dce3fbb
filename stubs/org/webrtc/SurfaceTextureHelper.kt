// Stand-in for WebRTC (org.webrtc): turns a SurfaceTexture's images into frames; a, c, d and e are
// the steps the t_2 runnable runs.
package org.webrtc

class SurfaceTextureHelper {
    /** Whether new images are turned into frames. */
    @Volatile var listening = false

    /** Frames handed back by their consumer. */
    @Volatile var returned = 0

    @Volatile var disposed = false

    companion object {
        /** A helper on a thread of its own, sharing [sharedContext]. */
        @JvmStatic
        fun create(threadName: String, sharedContext: EglBase.Context): SurfaceTextureHelper = SurfaceTextureHelper()

        /** Starts turning images into frames. */
        @JvmStatic
        fun a(helper: SurfaceTextureHelper) {
            helper.listening = true
        }

        /** Stops turning images into frames. */
        @JvmStatic
        fun c(helper: SurfaceTextureHelper) {
            helper.listening = false
        }

        /** A frame's consumer is done with it, so the next image may come. */
        @JvmStatic
        fun d(helper: SurfaceTextureHelper) {
            helper.returned++
        }

        /** Stops and frees the helper. */
        @JvmStatic
        fun e(helper: SurfaceTextureHelper) {
            helper.listening = false
            helper.disposed = true
        }
    }
}
