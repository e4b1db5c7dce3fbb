// Stand-in for the LiveKit client: the default options of a local audio track.
package io.livekit.android.room.track

class LocalAudioTrackOptions
