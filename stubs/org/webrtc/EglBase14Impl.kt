// Stand-in for WebRTC (org.webrtc): the EGL 1.4 implementation; only its connection's release step
// (run by the d_2 runnable) is named.
package org.webrtc

class EglBase14Impl {
    class EglConnection {
        companion object {
            @JvmStatic
            fun a(connection: EglConnection): Unit = TODO("[fragments]")
        }
    }
}
