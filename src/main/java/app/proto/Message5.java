package app.proto;

/**
 * No members beyond the constructor, which passes its argument straight to
 * GeneratedMessageLite.Builder.
 */
public final class Message5 extends com.google.protobuf.GeneratedMessageLite.Builder implements Message5OrBuilder {
    public Message5(com.google.protobuf.GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
