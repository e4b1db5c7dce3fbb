package app.proto;

/**
 * Adds nothing to L0_2; Message60 implements it in place of L0_2.
 */
public interface TimeoutTask extends com.google.protobuf.MessageLiteOrBuilder {
}
