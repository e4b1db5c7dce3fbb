package app.proto;

/**
 * Declares nothing beyond MessageLiteOrBuilder; Message53 implements it as its view type.
 */
public interface Message53OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
