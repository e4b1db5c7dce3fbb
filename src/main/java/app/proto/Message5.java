package app.proto;

/**
 * No members beyond the constructor, which passes its argument straight to X_2.
 */
public final class Message5 extends com.google.protobuf.X_2 implements Message5OrBuilder {
    public Message5(com.google.protobuf.d0_2 defaultInstance) {
        super(defaultInstance);
    }
}
