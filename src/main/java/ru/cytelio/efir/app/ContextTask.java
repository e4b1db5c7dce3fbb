package ru.cytelio.efir.app;

import android.content.Context;

/**
 * Kind 0 handles a push action and 1 acknowledges an urgent alert. Any other value dispatches
 * pending pushes.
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
            PushActionReceiver$onReceive$1.handleAction(this.context);
            return;
        case 1:
            UrgentAlert$ack$1.acknowledge(this.context);
            return;
        default:
            PushDispatcher.dispatchPending(this.context);
            return;
        }
    }
}
