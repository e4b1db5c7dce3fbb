// Stand-in for WebRTC (org.webrtc): the EGL 1.0 implementation; only its connection's release step
// (run by the d_2 runnable) is named.
package org.webrtc

class EglBase10Impl {
    class EglConnection {
        companion object {
            @JvmStatic
            fun b(connection: EglConnection): Unit = TODO("[fragments]")
        }
    }
}
