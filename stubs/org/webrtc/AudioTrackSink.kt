// Stand-in for WebRTC (org.webrtc): takes the raw audio of a track, buffer by buffer.
package org.webrtc

import java.nio.ByteBuffer

interface AudioTrackSink {
    fun onData(data: ByteBuffer, bitsPerSample: Int, sampleRate: Int, channels: Int, frames: Int, timestamp: Long)
}
