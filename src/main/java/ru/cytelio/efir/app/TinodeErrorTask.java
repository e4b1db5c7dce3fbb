package ru.cytelio.efir.app;

import java.io.IOException;

/**
 * Kind 0 goes to the openLP error handler, any other kind to the send error handler. The link's
 * generation and the error pass through unchanged.
 */
public final class TinodeErrorTask implements Runnable {
    public final int kind;
    public final TinodeLink link;
    public final int gen;
    public final IOException error;

    public TinodeErrorTask(TinodeLink link, int gen, IOException error, int kind) {
        this.kind = kind;
        this.link = link;
        this.gen = gen;
        this.error = error;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0:
            LpOpenFailure.onOpenError(this.link, this.gen, this.error);
            return;
        default:
            LpSendFailure.onSendError(this.link, this.gen, this.error);
            return;
        }
    }
}
