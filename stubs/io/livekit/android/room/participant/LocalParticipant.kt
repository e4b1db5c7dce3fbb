// Stand-in for the LiveKit client (io.livekit.android): ourselves in the room; publishes the
// microphone, the camera and the screen.
package io.livekit.android.room.participant

import android.content.Intent

class LocalParticipant : Participant() {
    suspend fun setMicrophoneEnabled(enabled: Boolean): Unit = TODO("[group-call]")

    suspend fun setCameraEnabled(enabled: Boolean): Unit = TODO("[group-call]")

    /** [data] is the screen-capture permission result (null to stop). */
    suspend fun setScreenShareEnabled(enabled: Boolean, data: Intent?): Unit = TODO("[group-call]")
}
