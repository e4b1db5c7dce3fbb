package app.proto;

/**
 * The constructor passes its argument unchanged to GeneratedMessageLite.Builder; nothing else is
 * declared.
 */
public final class Message47 extends com.google.protobuf.GeneratedMessageLite.Builder implements com.google.protobuf.MessageLiteOrBuilder {
    public Message47(com.google.protobuf.GeneratedMessageLite protoBuilder) {
        super(protoBuilder);
    }
}
