package org.webrtc;

import java.util.concurrent.CountDownLatch;

/**
 * With a = 0 the sink and the two arguments go to EglRenderer.b, and any other value sends them to
 * VideoFileRenderer.a. The casts fail if the types differ.
 */
public final class f_2 implements Runnable {
    public final int a;
    public final VideoSink b;
    public final Object c;
    public final Object d;

    public f_2(VideoSink videoSink, Object first, Object second, int i) {
        this.a = i;
        this.b = videoSink;
        this.c = first;
        this.d = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.a) {
            case 0:
                EglRenderer.b((EglRenderer) this.b, (CountDownLatch) this.c, (EglRenderer.FrameListener) this.d);
                return;
            default:
                VideoFileRenderer.a((VideoFileRenderer) this.b, (VideoFrame.I420Buffer) this.c, (VideoFrame) this.d);
                return;
        }
    }
}
