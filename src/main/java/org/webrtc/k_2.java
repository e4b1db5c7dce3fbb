package org.webrtc;

/**
 * Carries the encoder, settings and callback into a deferred call. With a = 0 it runs
 * HardwareVideoEncoderWrapper.a, otherwise .b, with the same three arguments.
 */
public final class k_2 implements Runnable {
    public final int a;
    public final HardwareVideoEncoderWrapper b;
    public final VideoEncoder.Settings c;
    public final VideoEncoder.Callback d;

    public k_2(HardwareVideoEncoderWrapper hardwareVideoEncoderWrapper, VideoEncoder.Settings settings, VideoEncoder.Callback callback, int i) {
        this.a = i;
        this.b = hardwareVideoEncoderWrapper;
        this.c = settings;
        this.d = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.a) {
            case 0:
                HardwareVideoEncoderWrapper.a(this.b, this.c, this.d);
                return;
            default:
                HardwareVideoEncoderWrapper.b(this.b, this.c, this.d);
                return;
        }
    }
}
