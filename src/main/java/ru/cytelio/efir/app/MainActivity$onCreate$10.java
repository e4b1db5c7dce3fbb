package ru.cytelio.efir.app;

/**
 * The script result from MainActivity.onCreate; MainActivityValueCallback hands each value here.
 */
public final class MainActivity$onCreate$10 {
    public static void onScriptResult(String value, MainActivity activity) {
        activity.onScriptResult(value);
    }
}
