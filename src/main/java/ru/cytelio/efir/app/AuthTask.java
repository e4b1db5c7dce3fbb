/*
 * Packs the arguments of one of two deferred calls, an auth request or a recorded call, into
 * untyped fields; the constructor used sets kind, and run casts the fields back to match it.
 */
package ru.cytelio.efir.app;

import callbacks.ResultCallback;

public final class AuthTask implements Runnable {
    public final int kind;
    public final String text;
    /**
     * Holds the login for kind 0 and a Spaces.Entry for kind 1; flag likewise holds the password
     * or a Boolean.
     */
    public final Object entry;
    public final Object flag;
    public final ResultCallback callback;

    public AuthTask(String text, String login, String password, ResultCallback callback) {
        this.kind = 0;
        this.text = text;
        this.entry = login;
        this.flag = password;
        this.callback = callback;
    }

    public AuthTask(Spaces.Entry entry, Boolean flag, String text, ResultCallback callback) {
        this.kind = 1;
        this.entry = entry;
        this.flag = flag;
        this.text = text;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0:
            AuthAsk.ask(this.text, (String) this.entry, (String) this.flag, this.callback);
            return;
        default:
            // Called on the Companion object.
            CallRecorder.Companion.record((Spaces.Entry) this.entry, (Boolean) this.flag, this.text, this.callback);
            return;
        }
    }
}
