/*
 * Defers either a PttRegisterLog.onRegistered call or a page permission result, chosen by
 * constructor; the fields are shared between both and cast back in run.
 */
package ru.cytelio.efir.app;

import android.webkit.PermissionRequest;

public final class PermissionTask implements Runnable {
    public final int kind;
    /**
     * Holds a PttBgLogic.Chan for kind 0 and the PermissionRequest for kind 1; extra holds the
     * text or the activity.
     */
    public final Object chan;
    public final boolean flag;
    public final Object extra;

    public PermissionTask(PttBgLogic.Chan chan, boolean sub, String text) {
        this.kind = 0;
        this.chan = chan;
        this.flag = sub;
        this.extra = text;
    }

    public PermissionTask(boolean granted, PermissionRequest request, MainActivity activity) {
        this.kind = 1;
        this.flag = granted;
        this.chan = request;
        this.extra = activity;
    }

    @Override
    public void run() {
        switch (kind) {
        case 0:
            PttRegisterLog.onRegistered((PttBgLogic.Chan) this.chan, this.flag, (String) this.extra);
            return;
        default:
            PagePermissionResult.handlePermissionRequest(this.flag, (PermissionRequest) this.chan, (MainActivity) this.extra);
            return;
        }
    }
}
