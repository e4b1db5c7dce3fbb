package org.webrtc;

import java.util.concurrent.CountDownLatch;

/**
 * With kind 0 the sink and the two arguments go to EglRenderer.removeFrameListener, and any other
 * value sends them to VideoFileRenderer.writeFrame. The casts fail if the types differ.
 */
public final class SinkPairTask implements Runnable {
    public final int kind;
    public final VideoSink sink;
    public final Object first;
    public final Object second;

    public SinkPairTask(VideoSink videoSink, Object first, Object second, int kind) {
        this.kind = kind;
        this.sink = videoSink;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                EglRenderer.removeFrameListener((EglRenderer) this.sink, (CountDownLatch) this.first, (EglRenderer.FrameListener) this.second);
                return;
            default:
                VideoFileRenderer.writeFrame((VideoFileRenderer) this.sink, (VideoFrame.I420Buffer) this.first, (VideoFrame) this.second);
                return;
        }
    }
}
