package app.proto;

/**
 * Adds nothing to MessageLiteOrBuilder; Message29 implements it instead of MessageLiteOrBuilder
 * directly.
 */
public interface Message29OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
