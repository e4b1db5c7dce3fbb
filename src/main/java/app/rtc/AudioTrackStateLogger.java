/*
 * Receives playback start and stop callbacks from the audio device module. Each one may log an
 * event, then always forwards to the PlaybackListener given at construction.
 */
package app.rtc;

import kotlin.jvm.internal.Intrinsics;

import audio.PlaybackListener;

import livekit.org.webrtc.audio.JavaAudioDeviceModule;
import logging.Logger;

public final class AudioTrackStateLogger implements JavaAudioDeviceModule.AudioTrackStateCallback {
    public final PlaybackListener listener;

    public AudioTrackStateLogger(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onWebRtcAudioTrackStart() {
        if (Intrinsics.compare(1, 7) >= 0 && Logger.handlerCount() > 0) {
            Logger.logEvent();
        }
        // Called whether or not the event was logged, so the listener hears every start; a null
        // listener throws here.
        this.listener.onPlaybackStart();
    }

    @Override
    public final void onWebRtcAudioTrackStop() {
        if (Intrinsics.compare(1, 7) >= 0 && Logger.handlerCount() > 0) {
            Logger.logEvent();
        }
        this.listener.onPlaybackStop();
    }
}
