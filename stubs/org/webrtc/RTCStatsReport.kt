// Stand-in for WebRTC (org.webrtc): the statistics of a peer connection at one moment.
package org.webrtc

class RTCStatsReport
