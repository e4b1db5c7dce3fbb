package ru.cytelio.efir.app

import java.util.regex.Pattern

object CsLogic {

    enum class End { LOCAL, REMOTE, REJECTED, MISSED, BUSY, ERROR, CANCELED, ANSWERED_ELSEWHERE }

    /** Sdk26 + flag + not broken. */
    fun use(sdk: Int, flagOn: Boolean, broken: Boolean): Boolean =
        sdk >= 26 && flagOn && !broken

    /** True once the connection failures in a row reach [MAX_FAILS]. */
    fun brokenAfter(failsInRow: Int): Boolean = failsInRow >= MAX_FAILS

    /**
     * Two failures in a row mark it broken: brokenAfter(1) is false and brokenAfter(2) is true.
     */
    const val MAX_FAILS = 2

    /** Bits of the audio route mask. */
    const val R_BLUETOOTH = 2
    /**
     * Each route is one bit so masks combine: 2 or 8 = 10 means bluetooth plus speaker.
     */
    const val R_EARPIECE = 1
    const val R_SPEAKER = 8
    const val R_WIRED = 4

    /** Reads connsvc and connsvc_log from the "flags" object of [body];
     *  null when there is none. */
    fun parseFlags(body: String?): Pair<Boolean, Boolean>? {
        if (body == null) return null
        val at = body.indexOf("\"flags\"")
        if (at < 0) return null
        // This cuts at the first closing brace after "flags", so only a flat flags object is read
        // in full.
        val s = body.indexOf('{', at); val e = body.indexOf('}', s)
        if (s < 0 || e < 0) return null
        val obj = body.substring(s, e + 1)
        // true, 1 or "1" turn a flag on; a missing key or any other value is off.
        fun on(k: String) = Pattern.compile("\"" + k + "\"\\s*:\\s*(true|1|\"1\")")
            .matcher(obj).find()
        return on("connsvc") to on("connsvc_log")
    }

    /** Route mask → route list; SPEAKER is always included. */
    fun routeKinds(mask: Int): List<CallAudio.Kind> {
        val out = ArrayList<CallAudio.Kind>()
        if (mask and R_BLUETOOTH != 0) out.add(CallAudio.Kind.BLUETOOTH)
        if (mask and R_WIRED != 0) out.add(CallAudio.Kind.WIRED)
        if (mask and R_EARPIECE != 0) out.add(CallAudio.Kind.EARPIECE)
        if (mask and R_SPEAKER != 0) out.add(CallAudio.Kind.SPEAKER)
        // The order is bluetooth, wired, earpiece, speaker. Mask 0 gives [SPEAKER], and mask 5
        // gives [WIRED, EARPIECE, SPEAKER].
        if (out.isEmpty() || out.none { it == CallAudio.Kind.SPEAKER }) {
            out.add(CallAudio.Kind.SPEAKER)
        }
        return out
    }

    /** Route bit → route kind; anything unknown is the earpiece. */
    fun kindOfRoute(route: Int): CallAudio.Kind = when (route) {
        // Only a single bit matches, so a combined mask such as 10 falls through to EARPIECE.
        R_BLUETOOTH -> CallAudio.Kind.BLUETOOTH
        R_WIRED -> CallAudio.Kind.WIRED
        R_SPEAKER -> CallAudio.Kind.SPEAKER
        else -> CallAudio.Kind.EARPIECE
    }

    /** Route kind → route bit. */
    fun routeOf(kind: CallAudio.Kind): Int = when (kind) {
        CallAudio.Kind.EARPIECE -> R_EARPIECE
        CallAudio.Kind.SPEAKER -> R_SPEAKER
        CallAudio.Kind.BLUETOOTH -> R_BLUETOOTH
        CallAudio.Kind.WIRED -> R_WIRED
    }

    /** Maps an end reason to the outcome of the call. */
    fun endOf(reason: String, caller: Boolean, answered: Boolean): End = when (reason) {
        "declined" -> End.REJECTED
        "state-declined" -> if (caller) End.REMOTE else End.LOCAL
        "state-busy" -> End.BUSY
        "state-missed", "ring-timeout" -> if (caller) End.REMOTE else End.MISSED
        "push-cancel" -> if (caller) End.CANCELED else End.MISSED
        "remote-hangup", "state-finished" -> End.REMOTE
        "answered-elsewhere" -> End.ANSWERED_ELSEWHERE
        // Ended on this side: an unanswered incoming call counts as rejected.
        "no-mic", "system",
        "page",
        "local", "notif",
        "local-hangup" -> if (caller || answered) End.LOCAL else End.REJECTED

        "lost",
        "link-failed", "pc-failed", "ice-timeout",
        "invite-failed",
        "connect-timeout", "connect-failed",
        "reconnect-timeout" -> End.ERROR
        "signal-error" -> End.ERROR
        "server" -> End.REMOTE
        else -> if (reason.startsWith("state-")) End.REMOTE else End.LOCAL
    }
}
