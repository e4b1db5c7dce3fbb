package room.event

import io.livekit.android.room.participant.Participant

/** Base of the events about one [participant]. */
public abstract class ParticipantEvent(val participant: Participant)
