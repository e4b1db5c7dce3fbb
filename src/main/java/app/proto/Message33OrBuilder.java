package app.proto;

/**
 * Declares nothing beyond MessageLiteOrBuilder; Message33 implements it as its view type.
 */
public interface Message33OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
