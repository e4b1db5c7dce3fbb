package ru.cytelio.efir.app;

import android.webkit.JavascriptInterface;

/**
 * The second JS bridge object that MainActivity.onCreate registers beside WebBridge (as
 * "EfirField"). Its methods run on the WebView's bridge thread and hand the work to the UI thread
 * as MainActivity*Task; its static methods hold the bodies those tasks run.
 */
public final class MainActivity$onCreate$bridge$1 {
    public final MainActivity activity;

    public MainActivity$onCreate$bridge$1(MainActivity activity) {
        this.activity = activity;
    }

    /** Camera: options JSON {multiple}; the shots come back through window.__efirCamera. */
    @JavascriptInterface
    public void capture(String optsJson) {
        activity.runOnUiThread(new MainActivityStringTask(optsJson, activity));
    }

    /** Location: the fix (or null) comes back through window.__efirGeo. */
    @JavascriptInterface
    public void geo() {
        activity.runOnUiThread(new MainActivityCommandTask(activity, 14));
    }

    /** Group call: {url, token, topic, space, title, audioOnly}; answers come through window.__efirGroupEvent. */
    @JavascriptInterface
    public void groupJoin(String json) {
        activity.runOnUiThread(() -> GroupCall.INSTANCE.join(activity, json));
    }

    /** Screen share of the group call: the grid asks for the capture permission. */
    @JavascriptInterface
    public void groupScreen(boolean on) {
        GroupCallActivity.Companion.share(activity, on);
    }

    @JavascriptInterface
    public void groupLeave() {
        activity.runOnUiThread(new MainActivityCommandTask(activity, 12));
    }

    @JavascriptInterface
    public void groupMute() {
        activity.runOnUiThread(new MainActivityCommandTask(activity, 13));
    }

    @JavascriptInterface
    public void groupCamera() {
        activity.runOnUiThread(new MainActivityCommandTask(activity, 15));
    }

    @JavascriptInterface
    public void groupHold(boolean on) {
        activity.runOnUiThread(new MainActivityBooleanTask(activity, on));
    }

    public static void toggleBridgeMode(MainActivity activity, boolean flag) {
        activity.toggleBridgeMode(flag);
    }

    public static void updateBridgeState(MainActivity activity, boolean flag) {
        activity.updateBridgeState(flag);
    }

    public static void setBridgeFlag(MainActivity activity, boolean flag) {
        activity.setBridgeFlag(flag);
    }

    public static void applyBridgeSetting(MainActivity activity, boolean flag) {
        activity.applyBridgeSetting(flag);
    }

    public static void applyBridgeValue(MainActivity activity, int value) {
        activity.applyBridgeValue(value);
    }

    public static void openBridgeScreen(MainActivity activity) {
        activity.openBridgeScreen();
    }

    public static void closeBridgeScreen(MainActivity activity) {
        activity.closeBridgeScreen();
    }

    public static void notifyBridge(MainActivity activity) {
        activity.notifyBridge();
    }

    public static void runBridgeAction(MainActivity activity) {
        activity.runBridgeAction();
    }

    public static void refreshBridge(MainActivity activity) {
        activity.refreshBridge();
    }

    public static void resetBridge(MainActivity activity) {
        activity.resetBridge();
    }

    public static void sendBridgePair(String first, String second, MainActivity activity) {
        activity.sendBridgePair(first, second);
    }

    public static void handleBridgePair(String first, String second, MainActivity activity) {
        activity.handleBridgePair(first, second);
    }

    public static void handleBridgeMessage(String text, MainActivity activity) {
        activity.handleBridgeMessage(text);
    }
}
