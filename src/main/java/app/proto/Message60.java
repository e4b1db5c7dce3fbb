package app.proto;

/**
 * Implements Message60OrBuilder, which extends MessageLiteOrBuilder, so it is still a
 * MessageLiteOrBuilder.
 */
public final class Message60 extends com.google.protobuf.GeneratedMessageLite.Builder implements Message60OrBuilder {
    public Message60(com.google.protobuf.GeneratedMessageLite protoBuilder) {
        super(protoBuilder);
    }
}
