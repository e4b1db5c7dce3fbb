package app.proto;

/**
 * Adds no members; its constructor just hands its argument to GeneratedMessageLite.Builder.
 */
public final class Message15 extends com.google.protobuf.GeneratedMessageLite.Builder implements Message15OrBuilder {
    public Message15(com.google.protobuf.GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
