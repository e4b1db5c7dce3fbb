package ru.cytelio.efir.app;

public final class MainActivityBooleanTask implements Runnable {
    public final int kind;
    public final boolean flag;
    public final MainActivity activity;

    /**
     * Kinds 0, 1 and 2 each map to their own bridge call. Any other value reaches
     * reapplySwipeZone.
     */
    public MainActivityBooleanTask(MainActivity activity, boolean flag, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.flag = flag;
    }

    /**
     * The two-argument form fixes kind at 1, so run calls holdGroupCall.
     */
    public MainActivityBooleanTask(MainActivity activity, boolean flag) {
        this.kind = 1;
        this.flag = flag;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0:
            FieldBridge.applySecure(this.activity, this.flag);
            return;
        case 1:
            FieldBridge.holdGroupCall(this.activity, this.flag);
            return;
        case 2:
            FieldBridge.showForAcceptedCall(this.activity, this.flag);
            return;
        default:
            FieldBridge.reapplySwipeZone(this.activity, this.flag);
            return;
        }
    }
}
