// Stand-in for the LiveKit client: 16:9 video presets; [capture] is the preset's capture size.
package io.livekit.android.room.track

enum class VideoPreset169(@JvmField val capture: Int) {
    H720(720),
}
