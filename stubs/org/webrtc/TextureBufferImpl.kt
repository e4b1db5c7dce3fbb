// Stand-in for WebRTC (org.webrtc): a frame buffer held in a GL texture; releaseReference and
// retainReference are the steps the TargetArgumentTask runnable and ResultTask callable run. It counts its references.
package org.webrtc

class TextureBufferImpl {
    /** Told when a reference to a buffer is let go. */
    interface RefCountMonitor {
        fun onRelease(buffer: TextureBufferImpl)
    }

    @Volatile var refCount = 1

    companion object {
        /** Lets one reference go and tells [monitor]. */
        @JvmStatic
        fun releaseReference(buffer: TextureBufferImpl, monitor: RefCountMonitor) {
            synchronized(buffer) { buffer.refCount-- }
            monitor.onRelease(buffer)
        }

        /** Takes one more reference; gives the new count. */
        @JvmStatic
        fun retainReference(buffer: TextureBufferImpl): Any? = synchronized(buffer) { ++buffer.refCount }
    }
}
