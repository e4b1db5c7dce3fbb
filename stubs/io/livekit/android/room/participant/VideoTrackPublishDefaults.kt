// Stand-in for the LiveKit client: the default options for publishing video.
package io.livekit.android.room.participant

class VideoTrackPublishDefaults
