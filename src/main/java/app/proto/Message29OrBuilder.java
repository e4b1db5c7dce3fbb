package app.proto;

/**
 * Adds nothing to L0_2; Message29 implements it instead of L0_2 directly.
 */
public interface Message29OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
