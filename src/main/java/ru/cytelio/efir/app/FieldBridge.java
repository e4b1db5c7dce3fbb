package ru.cytelio.efir.app;

import android.webkit.JavascriptInterface;

/**
 * The second JS bridge object that MainActivity.onCreate registers beside WebBridge (as
 * "EfirField"). Its methods run on the WebView's bridge thread and hand the work to the UI thread
 * as MainActivity*Task; its static methods hold the bodies those tasks run.
 */
public final class FieldBridge {
    public final MainActivity activity;

    public FieldBridge(MainActivity activity) {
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

    public static void applySecure(MainActivity activity, boolean flag) {
        activity.applySecure(flag);
    }

    public static void holdGroupCall(MainActivity activity, boolean flag) {
        activity.holdGroupCall(flag);
    }

    public static void showForAcceptedCall(MainActivity activity, boolean flag) {
        activity.showForAcceptedCall(flag);
    }

    public static void reapplySwipeZone(MainActivity activity, boolean flag) {
        activity.reapplySwipeZone(flag);
    }

    public static void setKeyboardInset(MainActivity activity, int value) {
        activity.setKeyboardInset(value);
    }

    public static void openQrScanner(MainActivity activity) {
        activity.openQrScanner();
    }

    public static void leaveGroupCall(MainActivity activity) {
        activity.leaveGroupCall();
    }

    public static void toggleGroupMute(MainActivity activity) {
        activity.toggleGroupMute();
    }

    public static void answerGeo(MainActivity activity) {
        activity.answerGeo();
    }

    public static void toggleGroupCamera(MainActivity activity) {
        activity.toggleGroupCamera();
    }

    public static void hangupWebCall(MainActivity activity) {
        activity.hangupWebCall();
    }

    public static void acceptCallInPage(String first, String second, MainActivity activity) {
        activity.acceptCallInPage(first, second);
    }

    public static void openTopicInPage(String first, String second, MainActivity activity) {
        activity.openTopicInPage(first, second);
    }

    public static void capturePhotos(String text, MainActivity activity) {
        activity.capturePhotos(text);
    }
}
