package app.proto;

/**
 * Adds nothing to MessageLiteOrBuilder; Message5 implements it instead of MessageLiteOrBuilder
 * directly.
 */
public interface Message5OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
