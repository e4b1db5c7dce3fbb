// Stand-in for WebRTC (org.webrtc): one ICE candidate as the SDP attribute line and the m-line it
// belongs to.
package org.webrtc

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)
