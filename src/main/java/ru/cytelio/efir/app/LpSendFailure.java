package ru.cytelio.efir.app;

import java.io.IOException;

/**
 * The failure side of TinodeLink's long-poll send callback, run on the main thread.
 */
public final class LpSendFailure {
    private LpSendFailure() {}

    public static void onSendError(TinodeLink link, int gen, IOException e) {
        TinodeSendCallback.Companion.forwardFailure(link, gen, e);
    }
}
