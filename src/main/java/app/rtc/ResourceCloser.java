/*
 * close casts resource according to kind: 0 is an AudioTrackPlayer, 1 a JavaAudioDeviceModule, 2
 * an EglBase, and any other value a PeerConnectionFactory. If the object does not match its kind,
 * the cast throws ClassCastException.
 */
package app.rtc;

import android.media.AudioTrack;

import audio.AudioTrackPlayer;
import jobs.IndexedJob;
import tasks.TaskRunner;

import java.io.Closeable;

import livekit.org.webrtc.EglBase;
import livekit.org.webrtc.PeerConnectionFactory;
import livekit.org.webrtc.audio.JavaAudioDeviceModule;

// Releases the held resource; kind selects how.
public final class ResourceCloser implements Closeable {
    public final int kind;
    public final Object resource;

    public ResourceCloser(int i, Object obj) {
        this.kind = i;
        this.resource = obj;
    }

    @Override
    public final void close() {
        switch (this.kind) {
            case 0:
                // The order is fixed: the source is closed and the player stopped before the
                // underlying AudioTrack is released.
                AudioTrackPlayer player = (AudioTrackPlayer) this.resource;
                player.source.close();
                player.stop();
                AudioTrack audioTrack = player.audioTrack;
                if (audioTrack != null) {
                    // Releasing while holding the track's monitor keeps this from overlapping any
                    // other code synchronized on the same AudioTrack.
                    synchronized (audioTrack) {
                        audioTrack.release();
                    }
                    return;
                }
                return;
            case 1:
                ((JavaAudioDeviceModule) this.resource).release();
                return;
            case 2:
                ((EglBase) this.resource).release();
                return;
            default:
                // The factory is not released here; it is wrapped in IndexedJob 4 and handed to
                // TaskRunner.post.
                TaskRunner.post(new IndexedJob(4, (PeerConnectionFactory) this.resource));
                return;
        }
    }
}
