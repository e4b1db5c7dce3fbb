/*
 * Defers an SDP outcome back to NativeCall.Sdp: kind 0 reports a result, any other value an error,
 * both with the same call, Sdp object and text.
 */
package ru.cytelio.efir.app;

public final class SdpTask implements Runnable {
    public final int kind;
    public final NativeCall call;
    public final NativeCall.Sdp sdp;
    public final String text;

    public SdpTask(NativeCall call, NativeCall.Sdp sdp, String text, int kind) {
        this.kind = kind;
        this.call = call;
        this.sdp = sdp;
        this.text = text;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0:
            NativeCall.Sdp.onSdpResult(this.call, this.sdp, this.text);
            return;
        default:
            NativeCall.Sdp.onSdpError(this.call, this.sdp, this.text);
            return;
        }
    }
}
