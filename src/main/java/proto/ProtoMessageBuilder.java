package proto;

public final class ProtoMessageBuilder extends com.google.protobuf.X_2
        implements com.google.protobuf.L0_2 {
    /**
     * Same shape as ProtoBuilder: the instance goes straight to the superclass.
     */
    public ProtoMessageBuilder(com.google.protobuf.d0_2 instance) {
        super(instance);
    }
}
