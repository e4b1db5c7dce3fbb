package ru.cytelio.efir.app;

import android.webkit.ValueCallback;

/**
 * Forwards each received value to onBackResult together with the activity.
 */
public final class MainActivityValueCallback implements ValueCallback {
    public final MainActivity activity;

    public MainActivityValueCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(Object value) {
        MainActivity activity = this.activity;
        BackScriptResult.onBackResult((String) value, activity);
    }
}
