package app.proto;

/**
 * Declares nothing beyond MessageLiteOrBuilder; Message2 implements it as its view type.
 */
public interface Message2OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
