package app.proto;

/**
 * Adds no members; its constructor just hands its argument to X_2.
 */
public final class Message25 extends com.google.protobuf.X_2 implements Message25OrBuilder {
    public Message25(com.google.protobuf.d0_2 protoBuilder) {
        super(protoBuilder);
    }
}
