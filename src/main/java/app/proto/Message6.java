package app.proto;

/**
 * All behaviour is inherited from X_2; the constructor only forwards its argument.
 */
public final class Message6 extends com.google.protobuf.X_2 implements Message6OrBuilder {
    public Message6(com.google.protobuf.d0_2 defaultInstance) {
        super(defaultInstance);
    }
}
