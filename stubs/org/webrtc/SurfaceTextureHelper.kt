// Stand-in for WebRTC (org.webrtc): turns a SurfaceTexture's images into frames; a, c, d and e are
// the steps the t_2 runnable runs.
package org.webrtc

class SurfaceTextureHelper {
    companion object {
        @JvmStatic
        fun a(helper: SurfaceTextureHelper): Unit = TODO("[fragments]")

        @JvmStatic
        fun c(helper: SurfaceTextureHelper): Unit = TODO("[fragments]")

        @JvmStatic
        fun d(helper: SurfaceTextureHelper): Unit = TODO("[fragments]")

        @JvmStatic
        fun e(helper: SurfaceTextureHelper): Unit = TODO("[fragments]")
    }
}
