package app.proto;

/**
 * Implements L0_2 directly; the constructor only hands its argument to X_2.
 */
public final class Message7 extends com.google.protobuf.X_2 implements com.google.protobuf.L0_2 {
    public Message7(com.google.protobuf.d0_2 defaultInstance) {
        super(defaultInstance);
    }
}
