// Stand-in for WebRTC (org.webrtc): the thread an EGL context runs on; c and d are the steps the
// h_2 runnable runs.
package org.webrtc

class EglThread {
    companion object {
        @JvmStatic
        fun c(thread: EglThread): Unit = TODO("[fragments]")

        @JvmStatic
        fun d(thread: EglThread): Unit = TODO("[fragments]")
    }
}
