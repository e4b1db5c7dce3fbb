package app.proto;

/**
 * Adds no members; its constructor just hands its argument to GeneratedMessageLite.Builder.
 */
public final class Message1 extends com.google.protobuf.GeneratedMessageLite.Builder implements Message1OrBuilder {
    public Message1(com.google.protobuf.GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
