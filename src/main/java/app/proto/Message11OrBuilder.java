package app.proto;

/**
 * Adds nothing to MessageLiteOrBuilder; Message11 implements it instead of MessageLiteOrBuilder
 * directly.
 */
public interface Message11OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
