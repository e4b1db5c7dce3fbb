package ru.cytelio.efir.app;

import android.content.Context;

/** The failure toast of UrgentAlert.ack, posted as ContextTask kind 1. */
public final class UrgentAckFailure {
    private UrgentAckFailure() {
    }

    public static void showAckFailed(Context context) {
        UrgentAlert.showAckFailed(context);
    }
}
