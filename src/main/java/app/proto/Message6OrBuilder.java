package app.proto;

/**
 * Declares nothing beyond MessageLiteOrBuilder; Message6 implements it as its view type.
 */
public interface Message6OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
