/*
 * Defers either a keyboard inset update for the activity or a channel join retry, chosen by
 * constructor; target holds whichever object the chosen call needs.
 */
package ru.cytelio.efir.app;

public final class MainActivityIntTask implements Runnable {
    public final int kind;
    /**
     * Inset size for kind 0; for kind 1 it is passed as retryJoin's first argument.
     */
    public final int value;
    public final Object target;

    public MainActivityIntTask(MainActivity activity, int value) {
        this.kind = 0;
        this.target = activity;
        this.value = value;
    }

    public MainActivityIntTask(int value, PttBgLogic.Chan chan) {
        this.kind = 1;
        this.value = value;
        this.target = chan;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0:
            FieldBridge.setKeyboardInset((MainActivity) this.target, this.value);
            return;
        default:
            PttBg.retryJoin(this.value, (PttBgLogic.Chan) this.target);
            return;
        }
    }
}
