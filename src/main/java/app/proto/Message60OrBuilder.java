package app.proto;

/**
 * Adds nothing to MessageLiteOrBuilder; Message60 implements it in place of MessageLiteOrBuilder.
 */
public interface Message60OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
