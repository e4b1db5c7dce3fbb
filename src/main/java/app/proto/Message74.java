package app.proto;

/**
 * Implements k0_2 instead of L0_2; the constructor just forwards to X_2.
 */
public final class Message74 extends com.google.protobuf.GeneratedMessageLite.Builder implements k0_2 {
    public Message74(com.google.protobuf.GeneratedMessageLite protoBuilder) {
        super(protoBuilder);
    }
}
