package app.proto;

/**
 * Adds nothing to MessageLiteOrBuilder; Message32 implements it instead of MessageLiteOrBuilder
 * directly.
 */
public interface Message32OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
