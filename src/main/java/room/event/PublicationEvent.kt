package room.event

import room.event.l_2
import w0.B_2
import w0.m_2
import y0.n_2

/**
 * Participant event, optionally built from a publication that is not kept.
 */
public class PublicationEvent : l_2 {
    /**
     * The publication is accepted but dropped; only participant reaches the base.
     */
    constructor(participant: m_2, publication: n_2) : super(participant)

    constructor(participant: B_2) : super(participant)
}
