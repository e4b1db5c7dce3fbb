package app.proto;

/**
 * No fields or methods of its own; everything is inherited from X_2.
 */
public final class Message27 extends com.google.protobuf.X_2 implements com.google.protobuf.L0_2 {
    public Message27(com.google.protobuf.d0_2 protoBuilder) {
        super(protoBuilder);
    }
}
