// Stand-in for WebRTC (org.webrtc): turns a SurfaceTexture's images into frames; its statics are the
// steps the SurfaceTextureHelperTask runnable runs.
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
        fun startListening(helper: SurfaceTextureHelper) {
            helper.listening = true
        }

        /** Stops turning images into frames. */
        @JvmStatic
        fun stopListening(helper: SurfaceTextureHelper) {
            helper.listening = false
        }

        /** A frame's consumer is done with it, so the next image may come. */
        @JvmStatic
        fun returnTextureFrame(helper: SurfaceTextureHelper) {
            helper.returned++
        }

        /** Stops and frees the helper. */
        @JvmStatic
        fun stopAndDispose(helper: SurfaceTextureHelper) {
            helper.listening = false
            helper.disposed = true
        }
    }
}
