package app.proto;

/**
 * Adds nothing to L0_2; Message11 implements it instead of L0_2 directly.
 */
public interface Message11OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
