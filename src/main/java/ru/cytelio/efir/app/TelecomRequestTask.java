/*
 * Defers a Telecom request step: kind 0 places the request, any other value finishes it.
 */
package ru.cytelio.efir.app;

public final class TelecomRequestTask implements Runnable {
    public final int kind;
    public final Telecom.Req request;

    /**
     * The same request object goes to either call unchanged.
     */
    public TelecomRequestTask(Telecom.Req request, int kind) {
        this.kind = kind;
        this.request = request;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0:
            Telecom.placeRequest(this.request);
            return;
        default:
            Telecom.finishRequest(this.request);
            return;
        }
    }
}
