// Stand-in for WebRTC (org.webrtc): a frame buffer held in a GL texture; a and b are the steps the
// v_2 runnable and q_2 callable run.
package org.webrtc

class TextureBufferImpl {
    /** Told when the buffer's reference count changes. */
    interface RefCountMonitor

    companion object {
        @JvmStatic
        fun a(buffer: TextureBufferImpl, monitor: RefCountMonitor): Unit = TODO("[fragments]")

        @JvmStatic
        fun b(buffer: TextureBufferImpl): Any? = TODO("[fragments]")
    }
}
