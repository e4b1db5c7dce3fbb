// Stand-in for WebRTC (org.webrtc): paces rendering to the display; startFollowing and
// stopFollowing are the steps the RenderSynchronizerTask runnable runs.
package org.webrtc

class RenderSynchronizer {
    /** Whether it follows the display's frames. */
    @Volatile var running = false

    companion object {
        /** Starts following the display. */
        @JvmStatic
        fun startFollowing(synchronizer: RenderSynchronizer) {
            synchronizer.running = true
        }

        /** Stops following the display. */
        @JvmStatic
        fun stopFollowing(synchronizer: RenderSynchronizer) {
            synchronizer.running = false
        }
    }
}
