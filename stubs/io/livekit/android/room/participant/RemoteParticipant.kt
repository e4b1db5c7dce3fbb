// Stand-in for the LiveKit client (io.livekit.android): another participant of the room.
package io.livekit.android.room.participant

class RemoteParticipant(sid: String = "", identity: String? = null, name: String? = null) : Participant(sid, identity, name)
