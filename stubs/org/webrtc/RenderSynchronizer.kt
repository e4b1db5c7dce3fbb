// Stand-in for WebRTC (org.webrtc): paces rendering to the display; b and c are the steps the o_2
// runnable runs.
package org.webrtc

class RenderSynchronizer {
    /** Whether it follows the display's frames. */
    @Volatile var running = false

    companion object {
        /** Starts following the display. */
        @JvmStatic
        fun b(synchronizer: RenderSynchronizer) {
            synchronizer.running = true
        }

        /** Stops following the display. */
        @JvmStatic
        fun c(synchronizer: RenderSynchronizer) {
            synchronizer.running = false
        }
    }
}
