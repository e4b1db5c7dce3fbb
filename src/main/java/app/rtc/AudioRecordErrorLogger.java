/*
 * Receives the audio device module's recording error callbacks: plain errors, init errors and
 * start errors. Each callback runs the same guard, and Logger.logError is reached only when both
 * of its checks pass.
 */
package app.rtc;

import kotlin.jvm.internal.Intrinsics;

import java.util.Objects;

import livekit.org.webrtc.audio.JavaAudioDeviceModule;
import logging.Logger;

public final class AudioRecordErrorLogger implements JavaAudioDeviceModule.AudioRecordErrorCallback {
    @Override
    public final void onWebRtcAudioRecordError(String str) {
        // Logs only when Intrinsics.compare(5, 7) is non-negative and Logger has at least one handler.
        // Otherwise the callback does nothing.
        if (Intrinsics.compare(5, 7) >= 0 && Logger.handlerCount() > 0) {
            Logger.logError();
        }
    }

    @Override
    public final void onWebRtcAudioRecordInitError(String str) {
        // Because && short-circuits, Logger.handlerCount() is called only when the comparison is
        // non-negative.
        if (Intrinsics.compare(5, 7) >= 0 && Logger.handlerCount() > 0) {
            Logger.logError();
        }
    }

    @Override
    public final void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode audioRecordStartErrorCode, String str) {
        // Start errors also carry an error code; it is read here only inside the guarded branch.
        if (Intrinsics.compare(5, 7) >= 0 && Logger.handlerCount() > 0) {
            Objects.toString(audioRecordStartErrorCode);
            Logger.logError();
        }
    }
}
