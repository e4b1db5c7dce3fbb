package app.proto;

/**
 * Declares nothing beyond L0_2; Message2 implements it as its view type.
 */
public interface Message2OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
