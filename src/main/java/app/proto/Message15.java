package app.proto;

/**
 * Adds no members; its constructor just hands its argument to X_2.
 */
public final class Message15 extends com.google.protobuf.X_2 implements Message15OrBuilder {
    public Message15(com.google.protobuf.d0_2 defaultInstance) {
        super(defaultInstance);
    }
}
