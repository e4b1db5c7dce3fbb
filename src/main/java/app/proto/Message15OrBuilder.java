package app.proto;

/**
 * Declares nothing beyond L0_2; Message15 implements it as its view type.
 */
public interface Message15OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
