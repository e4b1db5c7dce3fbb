/*
 * Track event keeping the stream state; the track is passed to the base class.
 */
package room.event

import room.event.TrackEvent
import io.livekit.android.room.track.Track.StreamState
import io.livekit.android.room.track.Track

public class TrackStreamState(
    track: Track,
    val streamState: StreamState,
) : TrackEvent(track)
