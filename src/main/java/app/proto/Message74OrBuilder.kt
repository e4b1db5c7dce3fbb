package app.proto

import com.google.protobuf.MessageLiteOrBuilder

/** The OrBuilder view of Message74; adds nothing to MessageLiteOrBuilder. */
interface Message74OrBuilder : MessageLiteOrBuilder
