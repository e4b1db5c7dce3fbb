package room.event

import io.livekit.android.room.track.Track

/** Base of the events about one [track]. */
public abstract class TrackEvent(val track: Track)
