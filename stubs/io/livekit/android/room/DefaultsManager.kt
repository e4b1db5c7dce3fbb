// Stand-in for the LiveKit client: the options a room starts and publishes its local tracks with;
// ProfileInstallerCallback.get fills all four.
package io.livekit.android.room

import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrackOptions

class DefaultsManager {
    @JvmField var audioTrackCaptureDefaults: LocalAudioTrackOptions? = null
    @JvmField var audioTrackPublishDefaults: AudioTrackPublishDefaults? = null
    @JvmField var videoTrackCaptureDefaults: LocalVideoTrackOptions? = null
    @JvmField var videoTrackPublishDefaults: VideoTrackPublishDefaults? = null
}
