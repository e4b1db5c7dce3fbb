package ru.cytelio.efir.app;

import android.content.Context;

/**
 * Kind 0 tells that a push action failed and 1 that an urgent alert's «Увидел» failed. Any other
 * value dispatches pending pushes.
 */
public final class ContextTask implements Runnable {
    public final int kind;
    public final Context context;

    public ContextTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0:
            PushActionFailure.showFailure(this.context);
            return;
        case 1:
            UrgentAckFailure.showAckFailed(this.context);
            return;
        default:
            PushDispatcher.dispatchPending(this.context);
            return;
        }
    }
}
