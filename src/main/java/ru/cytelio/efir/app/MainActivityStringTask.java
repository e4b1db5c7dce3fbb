/*
 * Wraps one string and the activity so a string-taking action can run later; kind picks the
 * action, and the two-argument constructor locks it to the fallback branch.
 */
package ru.cytelio.efir.app;

public final class MainActivityStringTask implements Runnable {
    public final int kind;
    public final String text;
    public final MainActivity activity;

    /**
     * Fixes kind at 3, which no case matches, so run always goes to capturePhotos.
     */
    public MainActivityStringTask(String text, MainActivity activity) {
        this.kind = 3;
        this.text = text;
        this.activity = activity;
    }

    /**
     * Kind 0 handles a QR result, 1 a saved download, 2 evaluates the text on the page; any other
     * value, negatives included, captures photos.
     */
    public MainActivityStringTask(MainActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0:
            QrScanResult.onQrResult(this.text, this.activity);
            return;
        case 1:
            DownloadSaveResult.onSaved(this.text, this.activity);
            return;
        case 2:
            MainActivity.Companion.evalOnPage(this.text, this.activity);
            return;
        default:
            FieldBridge.capturePhotos(this.text, this.activity);
            return;
        }
    }
}
