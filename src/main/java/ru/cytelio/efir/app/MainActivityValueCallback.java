package ru.cytelio.efir.app;

import android.webkit.ValueCallback;

/**
 * Forwards each received value to onScriptResult together with the activity.
 */
public final class MainActivityValueCallback implements ValueCallback {
    public final MainActivity activity;

    public MainActivityValueCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(Object value) {
        MainActivity activity = this.activity;
        MainActivity$onCreate$10.onScriptResult((String) value, activity);
    }
}
