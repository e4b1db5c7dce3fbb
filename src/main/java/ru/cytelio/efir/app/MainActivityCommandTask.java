/*
 * Defers a single activity command chosen by an integer code, so one Runnable class stands for
 * sixteen distinct no-argument actions plus a fallback; run reads kind once and calls the matching
 * static helper with the activity.
 */
package ru.cytelio.efir.app;

public final class MainActivityCommandTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    /**
     * The caller picks kind; codes 0 to 15 each name one action, so renumbering a case changes
     * what every existing caller triggers.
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
            MainActivity.resendInsets(this.activity);
            return;
        case 2:
            MainActivity.resizeSwipeZone(this.activity);
            return;
        case 3:
            MainActivity.refreshOnResume(this.activity);
            return;
        case 4:
            MainActivity.restoreSecure(this.activity);
            return;
        case 5:
            MainActivity.loadSpacePage(this.activity);
            return;
        case 6:
            MainActivity.clearSpaceHistory(this.activity);
            return;
        case 7:
            MainActivity.moveTokenRegistration(this.activity);
            return;
        case 8:
            MainActivity.askContacts(this.activity);
            return;
        case 9:
            MainActivity.goToBackground(this.activity);
            return;
        case 10:
            // Unlike the neighbouring cases, this one goes through MainActivity's Companion object
            // rather than a static method on MainActivity.
            MainActivity.Companion.checkUpdateQuietly(this.activity);
            return;
        case 11:
            // Codes 11 to 15 route to FieldBridge rather than to MainActivity.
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
