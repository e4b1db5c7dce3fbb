// Stand-in for WebRTC (org.webrtc): a source of local video; deliverFrame is the step the
// TargetArgumentTask runnable runs.
package org.webrtc

class VideoSource {
    /** Where the source's frames go (null: nowhere yet). */
    @Volatile var sink: VideoSink? = null

    /** Where a capturer reports: its frames go on to the sink. */
    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {}
        override fun onCapturerStopped() {}
        override fun onFrameCaptured(frame: VideoFrame) = deliverFrame(this@VideoSource, frame)
    }

    companion object {
        /** Hands a captured [frame] on to the source's sink. */
        @JvmStatic
        fun deliverFrame(source: VideoSource, frame: VideoFrame) {
            source.sink?.onFrame(frame)
        }
    }
}
