package app.proto;

/**
 * Declares nothing beyond L0_2; Message53 implements it as its view type.
 */
public interface Message53OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
