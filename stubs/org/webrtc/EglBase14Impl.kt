// Stand-in for WebRTC (org.webrtc): the EGL 1.4 implementation; only its connection's release step
// (run by the ReleaseTask runnable) is named.
package org.webrtc

class EglBase14Impl {
    class EglConnection {
        /** Set once the display and context are freed. */
        @Volatile var released = false

        companion object {
            /** Frees the display and context; there is no GL here, so only the flag changes. */
            @JvmStatic
            fun releaseEgl(connection: EglConnection) {
                connection.released = true
            }
        }
    }
}
