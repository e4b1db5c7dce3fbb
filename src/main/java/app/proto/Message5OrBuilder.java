package app.proto;

/**
 * Adds nothing to L0_2; Message5 implements it instead of L0_2 directly.
 */
public interface Message5OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
