package app.proto;

/**
 * Declares nothing beyond MessageLiteOrBuilder; Message30 implements it as its view type.
 */
public interface Message30OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
