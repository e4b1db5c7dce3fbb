package ru.cytelio.efir.app;

/**
 * The page's answer to «back» from MainActivity.onCreate; MainActivityValueCallback hands each value
 * here.
 */
public final class BackScriptResult {
    public static void onBackResult(String value, MainActivity activity) {
        activity.onBackResult(value);
    }
}
