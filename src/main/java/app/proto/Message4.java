package app.proto;

/**
 * Implements L0_2 directly; the constructor only forwards its argument to X_2.
 */
public final class Message4 extends com.google.protobuf.X_2 implements com.google.protobuf.L0_2 {
    public Message4(com.google.protobuf.d0_2 defaultInstance) {
        super(defaultInstance);
    }
}
