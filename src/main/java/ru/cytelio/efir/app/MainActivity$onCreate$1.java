package ru.cytelio.efir.app;

/**
 * A callback made in MainActivity.onCreate; MainActivityStringTask kind 0 runs its body.
 */
public final class MainActivity$onCreate$1 {
    public static void handleResult(String text, MainActivity activity) {
        activity.handleResult(text);
    }
}
