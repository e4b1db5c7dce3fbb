package app.proto;

/**
 * Adds no members; its constructor just hands its argument to GeneratedMessageLite.Builder.
 */
public final class Message29 extends com.google.protobuf.GeneratedMessageLite.Builder implements Message29OrBuilder {
    public Message29(com.google.protobuf.GeneratedMessageLite protoBuilder) {
        super(protoBuilder);
    }
}
