package app.proto;

/**
 * No members beyond the constructor, which passes its argument straight to X_2.
 */
public final class Message32 extends com.google.protobuf.X_2 implements Message32OrBuilder {
    public Message32(com.google.protobuf.d0_2 protoBuilder) {
        super(protoBuilder);
    }
}
