/*
 * Defers one of three activity actions that take a JSON array: share files, replace spaces or
 * answer the camera request.
 */
package ru.cytelio.efir.app;

import org.json.JSONArray;

public final class MainActivityJsonTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final JSONArray array;

    /**
     * Kind 0 shares, 1 replaces spaces, and any other value, negatives included, answers the
     * camera request; the array is passed on unchanged.
     */
    public MainActivityJsonTask(MainActivity activity, JSONArray array, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.array = array;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0:
            MainActivity.shareFiles(this.activity, this.array);
            return;
        case 1:
            MainActivity.replaceSpaces(this.activity, this.array);
            return;
        default:
            MainActivity.answerCamera(this.activity, this.array);
            return;
        }
    }
}
