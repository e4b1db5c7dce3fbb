package app.proto;

/**
 * All behaviour is inherited from X_2; the constructor only forwards its argument.
 */
public final class Message71 extends com.google.protobuf.X_2 implements com.google.protobuf.L0_2 {
    public Message71(com.google.protobuf.d0_2 protoBuilder) {
        super(protoBuilder);
    }
}
