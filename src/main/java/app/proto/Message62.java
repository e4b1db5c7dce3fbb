package app.proto;

/**
 * Implements MessageLiteOrBuilder directly; the constructor only hands its argument to
 * GeneratedMessageLite.Builder.
 */
public final class Message62 extends com.google.protobuf.GeneratedMessageLite.Builder implements com.google.protobuf.MessageLiteOrBuilder {
    public Message62(com.google.protobuf.GeneratedMessageLite protoBuilder) {
        super(protoBuilder);
    }
}
