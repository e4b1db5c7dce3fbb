// Stand-in for WebRTC (org.webrtc): paces rendering to the display; b and c are the steps the o_2
// runnable runs.
package org.webrtc

class RenderSynchronizer {
    companion object {
        @JvmStatic
        fun b(synchronizer: RenderSynchronizer): Unit = TODO("[fragments]")

        @JvmStatic
        fun c(synchronizer: RenderSynchronizer): Unit = TODO("[fragments]")
    }
}
