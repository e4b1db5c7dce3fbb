package app.proto;

/**
 * Implements L0_2 directly; the constructor only hands its argument to X_2.
 */
public final class Message62 extends com.google.protobuf.X_2 implements com.google.protobuf.L0_2 {
    public Message62(com.google.protobuf.d0_2 protoBuilder) {
        super(protoBuilder);
    }
}
