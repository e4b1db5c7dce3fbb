package org.webrtc;

/**
 * With a = 0 this runs RenderSynchronizer.b on b, and any other value runs RenderSynchronizer.c.
 */
public final class o_2 implements Runnable {
    public final int a;
    public final RenderSynchronizer b;

    public o_2(RenderSynchronizer renderSynchronizer, int i) {
        this.a = i;
        this.b = renderSynchronizer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.a) {
            case 0:
                RenderSynchronizer.b(this.b);
                return;
            default:
                RenderSynchronizer.c(this.b);
                return;
        }
    }
}
