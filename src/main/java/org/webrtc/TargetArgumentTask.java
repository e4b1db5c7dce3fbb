package org.webrtc;

import java.util.concurrent.CountDownLatch;

/**
 * The value of kind picks the static helper and the types that target and argument are cast to.
 * Any value above 4 treats target as a VideoSource and argument as a VideoFrame.
 */
public final class TargetArgumentTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    /**
     * The argument order is target, selector, argument, unlike SinkPairTask, where the selector comes
     * last.
     */
    public TargetArgumentTask(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                TextureBufferImpl.releaseReference((TextureBufferImpl) this.target, (TextureBufferImpl.RefCountMonitor) this.argument);
                return;
            case 1:
                EglRenderer.releaseSurfaceThen((EglRenderer) this.target, (Runnable) this.argument);
                return;
            case 2:
                EglRenderer.releaseOnRenderThread((EglRenderer) this.target, (CountDownLatch) this.argument);
                return;
            case 3:
                VideoFileRenderer.renderFrame((VideoFileRenderer) this.target, (VideoFrame) this.argument);
                return;
            case 4:
                VideoFileRenderer.releaseRenderSide((VideoFileRenderer) this.target, (CountDownLatch) this.argument);
                return;
            default:
                VideoSource.deliverFrame((VideoSource) this.target, (VideoFrame) this.argument);
                return;
        }
    }
}
