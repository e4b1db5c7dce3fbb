package app.proto;

/**
 * Declares nothing beyond MessageLiteOrBuilder; Message25 implements it as its view type.
 */
public interface Message25OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
