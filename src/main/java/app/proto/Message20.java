package app.proto;

/**
 * No members of its own; the constructor just forwards to GeneratedMessageLite.Builder.
 */
public final class Message20 extends com.google.protobuf.GeneratedMessageLite.Builder implements com.google.protobuf.MessageLiteOrBuilder {
    public Message20(com.google.protobuf.GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
