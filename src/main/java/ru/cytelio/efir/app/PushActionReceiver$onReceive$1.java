package ru.cytelio.efir.app;

import android.content.Context;

/** The failure toast of PushActionReceiver.onReceive, posted as ContextTask kind 0. */
public final class PushActionReceiver$onReceive$1 {
    private PushActionReceiver$onReceive$1() {
    }

    public static void handleAction(Context context) {
        PushActionReceiver.handleAction(context);
    }
}
