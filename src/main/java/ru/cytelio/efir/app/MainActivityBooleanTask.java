package ru.cytelio.efir.app;

public final class MainActivityBooleanTask implements Runnable {
    public final int kind;
    public final boolean flag;
    public final MainActivity activity;

    /**
     * Kinds 0, 1 and 2 each map to their own bridge call. Any other value reaches
     * applyBridgeSetting.
     */
    public MainActivityBooleanTask(MainActivity activity, boolean flag, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.flag = flag;
    }

    /**
     * The two-argument form fixes kind at 1, so run calls updateBridgeState.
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
            MainActivity$onCreate$bridge$1.toggleBridgeMode(this.activity, this.flag);
            return;
        case 1:
            MainActivity$onCreate$bridge$1.updateBridgeState(this.activity, this.flag);
            return;
        case 2:
            MainActivity$onCreate$bridge$1.setBridgeFlag(this.activity, this.flag);
            return;
        default:
            MainActivity$onCreate$bridge$1.applyBridgeSetting(this.activity, this.flag);
            return;
        }
    }
}
