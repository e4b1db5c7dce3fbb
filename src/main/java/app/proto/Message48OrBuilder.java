package app.proto;

/**
 * Adds nothing to L0_2; Message48 implements it instead of L0_2 directly.
 */
public interface Message48OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
