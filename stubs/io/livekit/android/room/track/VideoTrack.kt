// Stand-in for the LiveKit client (io.livekit.android): a video track (camera or screen).
package io.livekit.android.room.track

class VideoTrack : Track()
