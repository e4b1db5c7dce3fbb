// Stand-in for WebRTC (org.webrtc): the EGL context holder that renderers share. There is no GL on
// the JVM.
package org.webrtc

interface EglBase {
    /** The shared context a renderer is started with. */
    interface Context

    /** A reference-counted EGL display and context. */
    interface EglConnection {
        fun release()
    }

    val eglBaseContext: Context

    companion object {
        /** Config attributes of a plain (no alpha, no pixel-buffer) surface; no GL here, so empty. */
        val CONFIG_PLAIN = IntArray(0)

        /** A new holder with its own context. */
        @JvmStatic
        fun create(): EglBase = object : EglBase {
            override val eglBaseContext = object : Context {}
        }
    }
}
