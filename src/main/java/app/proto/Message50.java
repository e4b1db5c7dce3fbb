package app.proto;

/**
 * No members beyond the constructor, which passes its argument straight to X_2.
 */
public final class Message50 extends com.google.protobuf.X_2 implements com.google.protobuf.L0_2 {
    public Message50(com.google.protobuf.d0_2 protoBuilder) {
        super(protoBuilder);
    }
}
