package ru.cytelio.efir.app;

import android.content.Context;

/** The failure toast of PushActionReceiver.onReceive, posted as ContextTask kind 0. */
public final class PushActionFailure {
    private PushActionFailure() {
    }

    public static void showFailure(Context context) {
        PushActionReceiver.showFailure(context);
    }
}
