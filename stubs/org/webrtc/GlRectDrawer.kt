// Stand-in for WebRTC (org.webrtc): the drawer a renderer draws frames with.
package org.webrtc

class GlRectDrawer
