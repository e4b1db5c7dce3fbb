// Stand-in for the LiveKit client: the options of a local video track: screen cast or not, the
// camera device id (null = default), the camera position and the capture size.
package io.livekit.android.room.track

class LocalVideoTrackOptions(val isScreencast: Boolean, val deviceId: String?, val position: Int, val captureParams: Int)
