// Stand-in for WebRTC (org.webrtc): the thread an EGL context runs on; stopThread and
// releaseConnection are the steps the EglThreadTask runnable runs.
package org.webrtc

class EglThread {
    /** Set once the thread's EGL connection is let go. */
    @Volatile var released = false

    /** Set once the thread stops taking work. */
    @Volatile var quit = false

    companion object {
        /** Stops the thread. */
        @JvmStatic
        fun stopThread(thread: EglThread) {
            thread.quit = true
        }

        /** Lets the thread's EGL connection go. */
        @JvmStatic
        fun releaseConnection(thread: EglThread) {
            thread.released = true
        }
    }
}
