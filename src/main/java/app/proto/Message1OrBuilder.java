package app.proto;

/**
 * Adds nothing to L0_2; Message1 implements it instead of L0_2 directly.
 */
public interface Message1OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
