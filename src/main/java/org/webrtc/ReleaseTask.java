package org.webrtc;

// Runs one of several release actions on the target; kind selects which.
public final class ReleaseTask implements Runnable {
    public final int kind;
    public final Object target;

    public ReleaseTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // The value of kind picks both the action and the type target is cast to. Any value above 4
        // treats target as a VideoFileRenderer.
        switch (this.kind) {
            case 0:
                EglBase10Impl.EglConnection.releaseEgl((EglBase10Impl.EglConnection) this.target);
                return;
            case 1:
                EglBase14Impl.EglConnection.releaseEgl((EglBase14Impl.EglConnection) this.target);
                return;
            case 2:
                EglRenderer.renderPendingFrame((EglRenderer) this.target);
                return;
            case 3:
                ((EglBase.EglConnection) this.target).release();
                return;
            case 4:
                ((VideoFrame.I420Buffer) this.target).release();
                return;
            default:
                VideoFileRenderer.closeFile((VideoFileRenderer) this.target);
                return;
        }
    }
}
