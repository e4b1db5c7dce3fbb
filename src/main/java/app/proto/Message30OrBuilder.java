package app.proto;

/**
 * Declares nothing beyond L0_2; Message30 implements it as its view type.
 */
public interface Message30OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
