package app.proto;

/**
 * Adds nothing to MessageLiteOrBuilder; Message18 implements it instead of MessageLiteOrBuilder
 * directly.
 */
public interface Message18OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
