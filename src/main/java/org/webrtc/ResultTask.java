package org.webrtc;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * The value of kind picks both the helper and the cast of target. Cases 0–2 need a
 * StreamEncoderWrapper, and any other value treats target as a TextureBufferImpl.
 */
public final class ResultTask implements Callable {
    public final int kind;
    public final Object target;

    public ResultTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object call() throws InterruptedException, ExecutionException {
        switch (this.kind) {
            case 0:
                return SimulcastAlignedVideoEncoderFactory.StreamEncoderWrapper.initEncoder((SimulcastAlignedVideoEncoderFactory.StreamEncoderWrapper) this.target);
            case 1:
                return SimulcastAlignedVideoEncoderFactory.StreamEncoderWrapper.releaseEncoder((SimulcastAlignedVideoEncoderFactory.StreamEncoderWrapper) this.target);
            case 2:
                return SimulcastAlignedVideoEncoderFactory.StreamEncoderWrapper.isReady((SimulcastAlignedVideoEncoderFactory.StreamEncoderWrapper) this.target);
            default:
                return TextureBufferImpl.retainReference((TextureBufferImpl) this.target);
        }
    }
}
