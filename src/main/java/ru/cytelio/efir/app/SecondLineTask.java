/*
 * Carries the seven arguments of one of two deferred calls, a PttBg API post or
 * SecondLineActivity.acceptAfterEnd, in shared fields whose types depend on the constructor used.
 */
package ru.cytelio.efir.app;

import android.content.Context;

import callbacks.ApiCallback;

import org.json.JSONObject;

public final class SecondLineTask implements Runnable {
    public final int kind;
    /**
     * A JSONObject for kind 0 and a Context for kind 1; owner is likewise a channel or the
     * activity, and extra an ApiCallback or the message string.
     */
    public final Object context;
    public final String first;
    public final String second;
    public final Object owner;
    public final String text;
    public final Object extra;
    public final boolean flag;

    public SecondLineTask(String first, String second, JSONObject obj, String text, boolean flag, PttBgLogic.Chan chan, ApiCallback callback) {
        this.kind = 0;
        this.first = first;
        this.second = second;
        this.context = obj;
        this.text = text;
        this.flag = flag;
        this.owner = chan;
        this.extra = callback;
    }

    public SecondLineTask(Context context, String first, String second, SecondLineActivity secondLineActivity, String title, String message, boolean success) {
        this.kind = 1;
        this.context = context;
        this.first = first;
        this.second = second;
        this.owner = secondLineActivity;
        this.text = title;
        this.extra = message;
        this.flag = success;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0:
            // Argument order follows the kind 0 constructor, so the casts hold only for objects
            // built by it.
            PttBg.postApi(this.first, this.second, (JSONObject) this.context, this.text, this.flag, (PttBgLogic.Chan) this.owner, (ApiCallback) this.extra);
            return;
        default:
            SecondLineActivity.acceptAfterEnd((Context) this.context, this.first, this.second, (SecondLineActivity) this.owner, this.text, (String) this.extra, this.flag);
            return;
        }
    }
}
