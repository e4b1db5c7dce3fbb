package org.webrtc;

/**
 * With kind 0 this runs EglThread.releaseConnection on thread, and any other value runs
 * EglThread.stopThread.
 */
public final class EglThreadTask implements Runnable {
    public final int kind;
    public final EglThread thread;

    public EglThreadTask(EglThread eglThread, int kind) {
        this.kind = kind;
        this.thread = eglThread;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                EglThread.releaseConnection(this.thread);
                return;
            default:
                EglThread.stopThread(this.thread);
                return;
        }
    }
}
