package ru.cytelio.efir.app;

/**
 * The outcome of MainActivity.saveToDownloads, run on the UI thread by MainActivityStringTask
 * kind 1 and MainActivityCommandTask kind 0.
 */
public final class DownloadSaveResult {
    public static void onSaved(String text, MainActivity activity) {
        activity.onSaved(text);
    }

    public static void onSaveFailed(MainActivity activity) {
        activity.onSaveFailed();
    }
}
