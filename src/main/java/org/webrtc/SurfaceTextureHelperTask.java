/*
 * Packs a SurfaceTextureHelper and a kind selector into a Runnable, so the helper's listening,
 * frame-return and teardown calls can be queued and run later through this one class; run() only
 * dispatches and keeps no state of its own.
 */
package org.webrtc;

/**
 * Values 0, 1 and 2 of kind run SurfaceTextureHelper.startListening, .returnTextureFrame and
 * .stopListening on helper. Any other value runs .stopAndDispose.
 */
public final class SurfaceTextureHelperTask implements Runnable {
    public final int kind;
    public final SurfaceTextureHelper helper;

    public SurfaceTextureHelperTask(SurfaceTextureHelper surfaceTextureHelper, int kind) {
        this.kind = kind;
        this.helper = surfaceTextureHelper;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SurfaceTextureHelper.startListening(this.helper);
                return;
            case 1:
                SurfaceTextureHelper.returnTextureFrame(this.helper);
                return;
            case 2:
                SurfaceTextureHelper.stopListening(this.helper);
                return;
            // Any kind outside 0 to 2 disposes the helper, negative values included.
            default:
                SurfaceTextureHelper.stopAndDispose(this.helper);
                return;
        }
    }
}
