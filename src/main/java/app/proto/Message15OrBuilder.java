package app.proto;

/**
 * Declares nothing beyond MessageLiteOrBuilder; Message15 implements it as its view type.
 */
public interface Message15OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
