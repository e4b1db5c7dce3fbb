/*
 * Lite protobuf builder adding nothing; the constructor only passes its message instance to the
 * base.
 */
package proto;

public final class ProtoMessageBuilder extends com.google.protobuf.GeneratedMessageLite.Builder
        implements com.google.protobuf.MessageLiteOrBuilder {
    public ProtoMessageBuilder(com.google.protobuf.GeneratedMessageLite instance) {
        super(instance);
    }
}
