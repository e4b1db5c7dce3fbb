// Stand-in for the LiveKit client: the default options for publishing audio.
package io.livekit.android.room.participant

class AudioTrackPublishDefaults
