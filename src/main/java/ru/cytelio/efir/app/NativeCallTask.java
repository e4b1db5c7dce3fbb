/*
 * Defers a ThunkAction through one of two entry points: kind 0 runs it as a call action, any other
 * value as a reconnect timer action.
 */
package ru.cytelio.efir.app;

import callbacks.ThunkAction;

public final class NativeCallTask implements Runnable {
    public final int kind;
    public final ThunkAction call;

    public NativeCallTask(ThunkAction call, int kind) {
        this.kind = kind;
        this.call = call;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0:
            NativeCall.runAction(this.call);
            return;
        default:
            ReconnectTimerAction.runReconnectAction(this.call);
            return;
        }
    }
}
