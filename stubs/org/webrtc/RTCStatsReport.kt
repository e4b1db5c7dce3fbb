// Stand-in for WebRTC (org.webrtc): the statistics of a peer connection at one moment, by id.
package org.webrtc

class RTCStatsReport(val timestampUs: Double, val statsMap: Map<String, RTCStats>)

class RTCStats(val timestampUs: Double, val type: String, val id: String, val members: Map<String, Any>)
