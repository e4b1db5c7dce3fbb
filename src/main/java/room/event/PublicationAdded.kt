package room.event

import room.event.l_2
import w0.F_2
import y0.v_2

/**
 * remoteParticipant also goes to the base as the event's participant.
 */
public class PublicationAdded(
    val remoteParticipant: F_2,
    val publication: v_2,
) : l_2(remoteParticipant)
