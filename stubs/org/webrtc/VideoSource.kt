// Stand-in for WebRTC (org.webrtc): a source of local video; b is the step the v_2 runnable runs.
package org.webrtc

class VideoSource {
    /** Where the source's frames go (null: nowhere yet). */
    @Volatile var sink: VideoSink? = null

    companion object {
        /** Hands a captured [frame] on to the source's sink. */
        @JvmStatic
        fun b(source: VideoSource, frame: VideoFrame) {
            source.sink?.onFrame(frame)
        }
    }
}
