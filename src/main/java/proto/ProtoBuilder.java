/*
 * Lite protobuf builder adding nothing; its constructor hands the message instance to the library
 * base.
 */
package proto;

public final class ProtoBuilder extends com.google.protobuf.GeneratedMessageLite.Builder
        implements com.google.protobuf.MessageLiteOrBuilder {
    public ProtoBuilder(com.google.protobuf.GeneratedMessageLite instance) {
        super(instance);
    }
}
