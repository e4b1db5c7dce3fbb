package ru.cytelio.efir.app;

/**
 * Defers one of seventeen actions on the activity that take no other argument. Kind selects which
 * one.
 */
public final class MainActivityCommandTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    /**
     * Kind must stay in step with the cases in run. Values 0 to 15 each map to one call.
     */
    public MainActivityCommandTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0:
            DownloadSaveResult.onSaveFailed(this.activity);
            return;
        case 1:
            MainActivity.refreshUi(this.activity);
            return;
        case 2:
            MainActivity.updateUi(this.activity);
            return;
        case 3:
            MainActivity.resumeUi(this.activity);
            return;
        case 4:
            MainActivity.restoreUi(this.activity);
            return;
        case 5:
            MainActivity.reloadUi(this.activity);
            return;
        case 6:
            MainActivity.resetUi(this.activity);
            return;
        case 7:
            MainActivity.syncUi(this.activity);
            return;
        case 8:
            MainActivity.showUi(this.activity);
            return;
        case 9:
            MainActivity.hideUi(this.activity);
            return;
        case 10:
            MainActivity.Companion.runWithActivity(this.activity);
            return;
        case 11:
            FieldBridge.openQrScanner(this.activity);
            return;
        case 12:
            FieldBridge.leaveGroupCall(this.activity);
            return;
        case 13:
            FieldBridge.toggleGroupMute(this.activity);
            return;
        case 14:
            FieldBridge.answerGeo(this.activity);
            return;
        case 15:
            FieldBridge.toggleGroupCamera(this.activity);
            return;
        // Negative kinds and anything above 15 fall through to hangupWebCall.
        default:
            FieldBridge.hangupWebCall(this.activity);
            return;
        }
    }
}
