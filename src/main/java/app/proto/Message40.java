package app.proto;

/**
 * No members beyond the constructor, which passes its argument straight to
 * GeneratedMessageLite.Builder.
 */
public final class Message40 extends com.google.protobuf.GeneratedMessageLite.Builder implements com.google.protobuf.MessageLiteOrBuilder {
    public Message40(com.google.protobuf.GeneratedMessageLite protoBuilder) {
        super(protoBuilder);
    }
}
