package app.proto;

/**
 * Adds nothing to L0_2; Message18 implements it instead of L0_2 directly.
 */
public interface Message18OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
