package app.proto;

/**
 * Implements L0_2 directly; everything beyond the constructor comes from X_2.
 */
public final class Message21 extends com.google.protobuf.X_2 implements com.google.protobuf.L0_2 {
    public Message21(com.google.protobuf.d0_2 defaultInstance) {
        super(defaultInstance);
    }
}
