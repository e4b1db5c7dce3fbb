package app.proto;

/**
 * Implements MessageLiteOrBuilder directly; everything beyond the constructor comes from
 * GeneratedMessageLite.Builder.
 */
public final class Message73 extends com.google.protobuf.GeneratedMessageLite.Builder implements com.google.protobuf.MessageLiteOrBuilder {
    public Message73(com.google.protobuf.GeneratedMessageLite protoBuilder) {
        super(protoBuilder);
    }
}
