package app.proto;

/**
 * Empty extension of L0_2 that adds no methods of its own.
 */
public interface Message3OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
