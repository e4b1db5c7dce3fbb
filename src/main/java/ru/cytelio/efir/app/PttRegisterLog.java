package ru.cytelio.efir.app;

/**
 * A lambda of PttBg.register, run through PermissionTask kind 0.
 */
public final class PttRegisterLog {
    private PttRegisterLog() {
    }

    public static void onRegistered(PttBgLogic.Chan chan, boolean sub, String text) {
        NatLog.INSTANCE.log("ptt_reg", (sub ? "on " : "off ") + chan.getTopic() + " " + text, java.util.Collections.emptyMap());
    }
}
