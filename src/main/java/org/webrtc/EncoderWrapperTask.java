package org.webrtc;

/**
 * Carries the encoder, settings and callback into a deferred call. With kind 0 it runs
 * HardwareVideoEncoderWrapper.initEncoder, otherwise .resetEncoder, with the same three arguments.
 */
public final class EncoderWrapperTask implements Runnable {
    public final int kind;
    public final HardwareVideoEncoderWrapper wrapper;
    public final VideoEncoder.Settings settings;
    public final VideoEncoder.Callback callback;

    public EncoderWrapperTask(HardwareVideoEncoderWrapper hardwareVideoEncoderWrapper, VideoEncoder.Settings settings, VideoEncoder.Callback callback, int kind) {
        this.kind = kind;
        this.wrapper = hardwareVideoEncoderWrapper;
        this.settings = settings;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                HardwareVideoEncoderWrapper.initEncoder(this.wrapper, this.settings, this.callback);
                return;
            default:
                HardwareVideoEncoderWrapper.resetEncoder(this.wrapper, this.settings, this.callback);
                return;
        }
    }
}
