package org.webrtc;

/**
 * With a = 0 this runs EglThread.d on b, and any other value runs EglThread.c.
 */
public final class h_2 implements Runnable {
    public final int a;
    public final EglThread b;

    public h_2(EglThread eglThread, int i) {
        this.a = i;
        this.b = eglThread;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.a) {
            case 0:
                EglThread.d(this.b);
                return;
            default:
                EglThread.c(this.b);
                return;
        }
    }
}
