package app.proto;

/**
 * No members of its own; the constructor just forwards to GeneratedMessageLite.Builder.
 */
public final class Message36 extends com.google.protobuf.GeneratedMessageLite.Builder implements com.google.protobuf.MessageLiteOrBuilder {
    public Message36(com.google.protobuf.GeneratedMessageLite protoBuilder) {
        super(protoBuilder);
    }
}
