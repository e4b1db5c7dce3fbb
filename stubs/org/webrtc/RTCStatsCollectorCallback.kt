// Stand-in for WebRTC (org.webrtc): told the statistics of a peer connection once they are collected.
package org.webrtc

interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}
