// Stand-in for WebRTC (org.webrtc): key/value constraints given to creating an offer or a source.
package org.webrtc

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    @JvmField val mandatory = ArrayList<KeyValuePair>()
}
