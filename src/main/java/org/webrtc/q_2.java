package org.webrtc;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * The value of a picks both the helper and the cast of b. Cases 0–2 need a StreamEncoderWrapper,
 * and any other value treats b as a TextureBufferImpl.
 */
public final class q_2 implements Callable {
    public final int a;
    public final Object b;

    public q_2(int i, Object target) {
        this.a = i;
        this.b = target;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws InterruptedException, ExecutionException {
        switch (this.a) {
            case 0:
                return SimulcastAlignedVideoEncoderFactory.StreamEncoderWrapper.b((SimulcastAlignedVideoEncoderFactory.StreamEncoderWrapper) this.b);
            case 1:
                return SimulcastAlignedVideoEncoderFactory.StreamEncoderWrapper.c((SimulcastAlignedVideoEncoderFactory.StreamEncoderWrapper) this.b);
            case 2:
                return SimulcastAlignedVideoEncoderFactory.StreamEncoderWrapper.d((SimulcastAlignedVideoEncoderFactory.StreamEncoderWrapper) this.b);
            default:
                return TextureBufferImpl.b((TextureBufferImpl) this.b);
        }
    }
}
