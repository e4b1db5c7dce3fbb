package app.proto;

/**
 * Declares nothing beyond L0_2; Message6 implements it as its view type.
 */
public interface Message6OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
