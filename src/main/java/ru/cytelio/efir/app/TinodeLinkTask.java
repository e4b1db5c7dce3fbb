/*
 * Defers a TinodeLink connection step: kind 0 reconnects the link, any other value connects it
 * through the Companion object.
 */
package ru.cytelio.efir.app;

public final class TinodeLinkTask implements Runnable {
    public final int kind;
    public final TinodeLink link;

    public TinodeLinkTask(TinodeLink link, int kind) {
        this.kind = kind;
        this.link = link;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0:
            TinodeLink.reconnect(this.link);
            return;
        default:
            TinodeLink.Companion.connect(this.link);
            return;
        }
    }
}
