package app.proto;

/**
 * Declares nothing beyond L0_2; Message25 implements it as its view type.
 */
public interface Message25OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
