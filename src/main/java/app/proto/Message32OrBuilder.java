package app.proto;

/**
 * Adds nothing to L0_2; Message32 implements it instead of L0_2 directly.
 */
public interface Message32OrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
