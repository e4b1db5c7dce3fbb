// Stand-in for WebRTC (org.webrtc): a video encoder's settings and the callback it reports to.
package org.webrtc

interface VideoEncoder {
    class Settings

    interface Callback
}
