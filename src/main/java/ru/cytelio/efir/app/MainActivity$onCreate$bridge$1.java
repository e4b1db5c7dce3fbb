package ru.cytelio.efir.app;

/**
 * The second JS bridge object that MainActivity.onCreate registers beside WebBridge. Its static
 * methods hold the bodies that the MainActivity*Task classes run on the UI thread.
 */
public final class MainActivity$onCreate$bridge$1 {
    public final MainActivity activity;

    public MainActivity$onCreate$bridge$1(MainActivity activity) {
        this.activity = activity;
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
