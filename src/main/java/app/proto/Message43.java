package app.proto;

/**
 * Implements L0_2 directly; everything beyond the constructor comes from X_2.
 */
public final class Message43 extends com.google.protobuf.X_2 implements com.google.protobuf.L0_2 {
    public Message43(com.google.protobuf.d0_2 protoBuilder) {
        super(protoBuilder);
    }
}
