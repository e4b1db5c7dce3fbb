package ru.cytelio.efir.app;

import java.io.IOException;

/**
 * Kind 0 goes to the openLP error handler, any other kind to the send error handler. Code and
 * error pass through unchanged.
 */
public final class TinodeErrorTask implements Runnable {
    public final int kind;
    public final TinodeLink link;
    public final int code;
    public final IOException error;

    public TinodeErrorTask(TinodeLink link, int code, IOException error, int kind) {
        this.kind = kind;
        this.link = link;
        this.code = code;
        this.error = error;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0:
            TinodeLink$openLP$1.onOpenError(this.link, this.code, this.error);
            return;
        default:
            TinodeLink$send$1.onSendError(this.link, this.code, this.error);
            return;
        }
    }
}
