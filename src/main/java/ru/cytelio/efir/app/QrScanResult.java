package ru.cytelio.efir.app;

/**
 * The QR scanner's answer from MainActivity.onCreate; MainActivityStringTask kind 0 runs its body.
 */
public final class QrScanResult {
    public static void onQrResult(String text, MainActivity activity) {
        activity.onQrResult(text);
    }
}
