package app.proto;

/**
 * Implements Message74OrBuilder instead of MessageLiteOrBuilder; the constructor just forwards to
 * GeneratedMessageLite.Builder.
 */
public final class Message74 extends com.google.protobuf.GeneratedMessageLite.Builder implements Message74OrBuilder {
    public Message74(com.google.protobuf.GeneratedMessageLite protoBuilder) {
        super(protoBuilder);
    }
}
