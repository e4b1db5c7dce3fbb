package org.webrtc;

// Runs one of several release actions on the target; a selects which.
public final class d_2 implements Runnable {
    public final int a;
    public final Object b;

    public d_2(int i, Object target) {
        this.a = i;
        this.b = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The value of a picks both the action and the type b is cast to. Any value above 4 treats
        // b as a VideoFileRenderer.
        switch (this.a) {
            case 0:
                EglBase10Impl.EglConnection.b((EglBase10Impl.EglConnection) this.b);
                return;
            case 1:
                EglBase14Impl.EglConnection.a((EglBase14Impl.EglConnection) this.b);
                return;
            case 2:
                EglRenderer.c((EglRenderer) this.b);
                return;
            case 3:
                ((EglBase.EglConnection) this.b).release();
                return;
            case 4:
                ((VideoFrame.I420Buffer) this.b).release();
                return;
            default:
                VideoFileRenderer.c((VideoFileRenderer) this.b);
                return;
        }
    }
}
