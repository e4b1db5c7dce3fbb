package app.rtc;

import kotlin.jvm.internal.Intrinsics;

import livekit.org.webrtc.audio.JavaAudioDeviceModule;
import logging.Logger;

/**
 * Start and stop are logged as events only when Intrinsics.compare(1, 7) is non-negative and a Logger handler
 * exists. Nothing else happens.
 */
public final class AudioRecordStateLogger implements JavaAudioDeviceModule.AudioRecordStateCallback {
    @Override
    public final void onWebRtcAudioRecordStart() {
        if (Intrinsics.compare(1, 7) >= 0 && Logger.handlerCount() > 0) {
            Logger.logEvent();
        }
    }

    @Override
    public final void onWebRtcAudioRecordStop() {
        if (Intrinsics.compare(1, 7) >= 0 && Logger.handlerCount() > 0) {
            Logger.logEvent();
        }
    }
}
