package app.proto;

/**
 * Adds nothing to MessageLiteOrBuilder; Message1 implements it instead of MessageLiteOrBuilder
 * directly.
 */
public interface Message1OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
