package ru.cytelio.efir.app;

import callbacks.ThunkAction;

/**
 * A lambda of NativeCall.reconn (its timers), run through NativeCallTask kinds other than 0.
 */
public final class ReconnectTimerAction {
    private ReconnectTimerAction() {
    }

    public static void runReconnectAction(ThunkAction action) {
        action.invoke();
    }
}
