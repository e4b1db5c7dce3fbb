/*
 * Packs a RenderSynchronizer and a kind selector into a Runnable, so starting or stopping
 * following can be queued and run later through this one class.
 */
package org.webrtc;

/**
 * With kind 0 this runs RenderSynchronizer.startFollowing on synchronizer, and any other value runs
 * RenderSynchronizer.stopFollowing.
 */
public final class RenderSynchronizerTask implements Runnable {
    public final int kind;
    public final RenderSynchronizer synchronizer;

    public RenderSynchronizerTask(RenderSynchronizer renderSynchronizer, int kind) {
        this.kind = kind;
        this.synchronizer = renderSynchronizer;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                RenderSynchronizer.startFollowing(this.synchronizer);
                return;
            // Every kind except 0 stops following, negative values included.
            default:
                RenderSynchronizer.stopFollowing(this.synchronizer);
                return;
        }
    }
}
