package app.proto;

/**
 * No fields or methods of its own; everything is inherited from GeneratedMessageLite.Builder.
 */
public final class Message18 extends com.google.protobuf.GeneratedMessageLite.Builder implements Message18OrBuilder {
    public Message18(com.google.protobuf.GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
