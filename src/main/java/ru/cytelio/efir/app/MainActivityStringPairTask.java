/*
 * Defers one of two page calls taking two strings and the activity; because both constructors take
 * the same three types, the position of the activity argument is what selects the call.
 */
package ru.cytelio.efir.app;

public final class MainActivityStringPairTask implements Runnable {
    public final int kind;
    public final String first;
    public final String second;
    public final MainActivity activity;

    /**
     * Activity first gives kind 0, which calls acceptCallInPage.
     */
    public MainActivityStringPairTask(MainActivity activity, String first, String second) {
        this.kind = 0;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    /**
     * Activity last gives kind 1, which calls openTopicInPage.
     */
    public MainActivityStringPairTask(String first, String second, MainActivity activity) {
        this.kind = 1;
        this.first = first;
        this.second = second;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0:
            // Both handlers take the activity last, whichever constructor stored it, and first and
            // second keep the order the caller gave them.
            FieldBridge.acceptCallInPage(this.first, this.second, this.activity);
            return;
        default:
            FieldBridge.openTopicInPage(this.first, this.second, this.activity);
            return;
        }
    }
}
