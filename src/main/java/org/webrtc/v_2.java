package org.webrtc;

import java.util.concurrent.CountDownLatch;

/**
 * The value of a picks the static helper and the types that b and c are cast to. Any value above 4
 * treats b as a VideoSource and c as a VideoFrame.
 */
public final class v_2 implements Runnable {
    public final int a;
    public final Object b;
    public final Object c;

    /**
     * The argument order is target, selector, argument, unlike f_2, where the selector comes last.
     */
    public v_2(Object target, int i, Object argument) {
        this.a = i;
        this.b = target;
        this.c = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.a) {
            case 0:
                TextureBufferImpl.a((TextureBufferImpl) this.b, (TextureBufferImpl.RefCountMonitor) this.c);
                return;
            case 1:
                EglRenderer.g((EglRenderer) this.b, (Runnable) this.c);
                return;
            case 2:
                EglRenderer.e((EglRenderer) this.b, (CountDownLatch) this.c);
                return;
            case 3:
                VideoFileRenderer.b((VideoFileRenderer) this.b, (VideoFrame) this.c);
                return;
            case 4:
                VideoFileRenderer.d((VideoFileRenderer) this.b, (CountDownLatch) this.c);
                return;
            default:
                VideoSource.b((VideoSource) this.b, (VideoFrame) this.c);
                return;
        }
    }
}
