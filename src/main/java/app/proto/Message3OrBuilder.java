package app.proto;

/**
 * Empty extension of MessageLiteOrBuilder that adds no methods of its own.
 */
public interface Message3OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
