package app.proto;

/**
 * Adds no members; its constructor just hands its argument to GeneratedMessageLite.Builder.
 */
public final class Message25 extends com.google.protobuf.GeneratedMessageLite.Builder implements Message25OrBuilder {
    public Message25(com.google.protobuf.GeneratedMessageLite protoBuilder) {
        super(protoBuilder);
    }
}
