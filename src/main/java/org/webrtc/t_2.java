package org.webrtc;

/**
 * Values 0, 1 and 2 of a run SurfaceTextureHelper.a, .d and .c on b. Any other value runs .e.
 */
public final class t_2 implements Runnable {
    public final int a;
    public final SurfaceTextureHelper b;

    public t_2(SurfaceTextureHelper surfaceTextureHelper, int i) {
        this.a = i;
        this.b = surfaceTextureHelper;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.a) {
            case 0:
                SurfaceTextureHelper.a(this.b);
                return;
            case 1:
                SurfaceTextureHelper.d(this.b);
                return;
            case 2:
                SurfaceTextureHelper.c(this.b);
                return;
            default:
                SurfaceTextureHelper.e(this.b);
                return;
        }
    }
}
