package app.proto;

/**
 * No fields or methods of its own; everything is inherited from GeneratedMessageLite.Builder.
 */
public final class Message63 extends com.google.protobuf.GeneratedMessageLite.Builder implements com.google.protobuf.MessageLiteOrBuilder {
    public Message63(com.google.protobuf.GeneratedMessageLite protoBuilder) {
        super(protoBuilder);
    }
}
