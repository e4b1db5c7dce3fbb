package ru.cytelio.efir.app;

import java.io.IOException;

/**
 * The failure side of TinodeLink's long-poll open callback, run on the main thread.
 */
public final class LpOpenFailure {
    private LpOpenFailure() {}

    public static void onOpenError(TinodeLink link, int gen, IOException e) {
        // Only the current generation, and only while CONNECTING.
        if (link.getGen() != gen || link.getState() != TinodeLink.State.CONNECTING) return;
        link.fail("lp open " + TinodeLink.Companion.errDesc(e));
    }
}
