package ru.cytelio.efir.app;

import android.content.Context;

/** The failure toast of UrgentAlert.ack, posted as ContextTask kind 1. */
public final class UrgentAlert$ack$1 {
    private UrgentAlert$ack$1() {
    }

    public static void acknowledge(Context context) {
        UrgentAlert.acknowledge(context);
    }
}
