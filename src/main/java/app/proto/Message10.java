package app.proto;

/**
 * The constructor passes its argument unchanged to GeneratedMessageLite.Builder; nothing else is
 * declared.
 */
public final class Message10 extends com.google.protobuf.GeneratedMessageLite.Builder implements com.google.protobuf.MessageLiteOrBuilder {
    public Message10(com.google.protobuf.GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
