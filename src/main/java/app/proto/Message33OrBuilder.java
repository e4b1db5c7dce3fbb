package app.proto;

/**
 * Declares nothing beyond L0_2; Message33 implements it as its view type.
 */
public interface Message33OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
