/*
 * Single adapter for three callback interfaces (Play services task completion, WebRTC audio sink
 * and stats delivery), each forwarded with the stored target to a static handler.
 */
package ru.cytelio.efir.app;

import callbacks.ResultCallback;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.nio.ByteBuffer;

import org.webrtc.AudioTrackSink;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

public final class CallbackAdapter implements RTCStatsCollectorCallback, AudioTrackSink, OnCompleteListener {
    /**
     * Cast to ResultCallback, NativeCall or String depending on which callback fires, so each
     * instance must be registered only for the callback matching its target's type, or the cast
     * throws at callback time.
     */
    public final Object target;

    public CallbackAdapter(Object target) {
        this.target = target;
    }

    @Override
    public void onComplete(Task task) {
        PushToken.onTokenTask((ResultCallback) this.target, task);
    }

    @Override
    public void onData(ByteBuffer data, int bitsPerSample, int sampleRate, int channels, int length, long timestamp) {
        NativeCall.onAudioData((NativeCall) this.target, data, bitsPerSample, sampleRate, channels, length, timestamp);
    }

    @Override
    public void onStatsDelivered(RTCStatsReport stats) {
        NativeCall.onStatsReport((String) this.target, stats);
    }
}
