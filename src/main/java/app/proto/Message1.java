package app.proto;

/**
 * Adds no members; its constructor just hands its argument to X_2.
 */
public final class Message1 extends com.google.protobuf.X_2 implements Message1OrBuilder {
    public Message1(com.google.protobuf.d0_2 defaultInstance) {
        super(defaultInstance);
    }
}
