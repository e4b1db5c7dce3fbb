package app.proto;

/**
 * Adds nothing to MessageLiteOrBuilder; Message48 implements it instead of MessageLiteOrBuilder
 * directly.
 */
public interface Message48OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
