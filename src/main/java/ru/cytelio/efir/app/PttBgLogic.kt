/*
 * Pure helpers for a background push-to-talk session, with no Android calls and no mutable state.
 * Chan parses and checks channel descriptors from JSON, and next cycles through a list of them.
 * hwKey turns a hardware key broadcast into a press or release, and hwAllowed decides whether that
 * press may start a transmission. takeResult and text build the user-facing messages, backoffMs
 * spaces out reconnect attempts, and startRoute picks how a launch proceeds.
 */
package ru.cytelio.efir.app

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * PttBgLogic — pure logic of the background push-to-talk session.
 */
object PttBgLogic {

    data class Chan(val origin: String, val space: String, val topic: String, val title: String) {
        /**
         * Identity is origin plus topic only, so entries that differ only in space or title are
         * treated as the same channel by next and by list's de-duplication.
         */
        fun key(): String = "$origin|$topic"
        fun toJson(): JSONObject = JSONObject()
            .put("origin", origin).put("space", space)
            .put("topic", topic).put("title", title)

        companion object {
            // Topic is "grp" followed by 4 to 40 letters, digits, underscores or hyphens;
            // "grpAb12" passes, while "grpAb" has only two characters after the prefix and fails.
            private val TOPIC_RE = Regex("^grp[A-Za-z0-9_-]{4,40}\$")

            fun of(j: JSONObject?): Chan? {
                if (j == null) return null
                val topic = j.optString("topic")
                // Trailing slashes are stripped so an origin ending in "/" yields the same key as
                // one without it.
                val origin = j.optString("origin").trimEnd('/')
                // optString gives an empty value for a missing key, so a missing topic fails the
                // pattern and a missing origin fails the emptiness check.
                if (!(topic matches TOPIC_RE) || origin.isEmpty()) return null
                val space = j.optString("space")
                val rawTitle = j.optString("title")
                // A blank title gets the default label; any title is cut to at most 40 characters.
                val title = (if (rawTitle.isBlank()) "Рация" else rawTitle).take(40)
                return Chan(origin, space, topic, title)
            }

            // Any parse failure, including null input, is reported as null rather than thrown.
            fun parse(s: String?): Chan? = try {
                of(JSONObject(s.orEmpty()))
            } catch (_: Exception) {
                null
            }

            fun list(s: String?): List<Chan> {
                return try {
                    // Null input is treated as an empty array; invalid entries are dropped, and
                    // distinctBy keeps the first channel for each key.
                    val a = JSONArray(s ?: "[]")
                    (0 until a.length()).mapNotNull { of(a.optJSONObject(it)) }.distinctBy { it.key() }
                } catch (_: Exception) {
                    emptyList()
                }
            }
        }
    }

    /// Round-robin switch over the channels: advance to the next one in list
    /// order (the first one if [cur] is not in the list). An empty list gives null.
    fun next(list: List<Chan>, cur: Chan?): Chan? {
        if (list.isEmpty()) {
            return null
        }
        // A null or unknown cur gives -1, so (-1 + 1) % size picks index 0; with three channels
        // and cur at index 2, (2 + 1) % 3 wraps to 0.
        val index = list.indexOfFirst { it.key() == cur?.key() }
        return list[(index + 1) % list.size]
    }

    val HW_DOWN = setOf(
        "com.sonim.intent.action.PTT_KEY_DOWN",
        "android.intent.action.PTT.down",
        "com.android.action.PTT_DOWN",
        "android.intent.action.PTT_DOWN",
        "com.zebra.intent.action.PTT_DOWN",
        "com.kyocera.android.intent.action.PTT_BUTTON_PRESSED",
        "com.bullitt.intent.action.PTT_DOWN",
        "com.cat.intent.action.PTT_DOWN",
    )
    val HW_UP = setOf(
        "com.sonim.intent.action.PTT_KEY_UP",
        "android.intent.action.PTT.up",
        "com.android.action.PTT_UP",
        "android.intent.action.PTT_UP",
        "com.zebra.intent.action.PTT_UP",
        "com.kyocera.android.intent.action.PTT_BUTTON_RELEASED",
        "com.bullitt.intent.action.PTT_UP",
        "com.cat.intent.action.PTT_UP",
    )
    val HW_EXTRA = setOf(
        "com.samsung.android.knox.intent.action.HARD_KEY_REPORT",
        "com.symbol.button.L1",
        "com.symbol.button.R1",
        "com.zebra.intent.action.PTT",
        "com.kodiak.intent.action.PTT_BUTTON",
    )
    /**
     * The union is rebuilt on every read.
     */
    val HW_ALL: Set<String>
        get() = HW_DOWN + HW_UP + HW_EXTRA

    const val KNOX_KEY = "com.samsung.android.knox.intent.action.HARD_KEY_REPORT"

    enum class Phase { CONNECTING, LIVE, PAUSED_CALL, OFFLINE, NEED_APP }

    enum class Start { BG, WEB, BAIL }

    /**
     * Checks run in a fixed order: a rejected sender always blocks; when on is false anything else
     * passes; a press during talking is refused; then the debounce applies; finally background
     * mode needs both bgActive and bgLive, otherwise webOn decides.
     */
    fun hwAllowed(
        on: Boolean,
        senderOk: Boolean?,
        bg: Boolean,
        bgActive: Boolean,
        bgLive: Boolean,
        webOn: Boolean,
        talking: Boolean,
        sinceLastDownMs: Long,
    ): Boolean {
        // A null senderOk means the sender is unknown, and it is not treated as a rejection.
        if (senderOk == false) {
            return false
        }
        if (!on) {
            return true
        }
        if (talking) {
            return false
        }
        // Ignore a repeated press within 300 ms of the last one.
        if (sinceLastDownMs in 0L until 300L) {
            return false
        }
        if (bg) {
            return bgActive && bgLive
        }
        return webOn
    }

    /// true = key pressed, false = key released, null = not a PTT key event.
    fun hwKey(action: String?, keyDown: Boolean? = null, knoxType: Int? = null, state: String? = null): Boolean? {
        if (action == null) {
            return null
        }
        if (HW_DOWN.contains(element = action)) {
            return true
        }
        if (HW_UP.contains(element = action)) {
            return false
        }
        // Knox hard-key report: type 1 is a press, type 2 is a release.
        if (action == KNOX_KEY) {
            return when (knoxType) {
                1 -> true
                2 -> false
                else -> null
            }
        }
        if (HW_EXTRA.contains(element = action)) {
            // An explicit keyDown overrides the state string; the state is compared
            // case-insensitively, so "Pressed" yields true.
            return keyDown ?: when (state?.lowercase(Locale.ROOT)) {
                "1", "down", "true", "press", "pressed" -> true
                "0", "up", "false", "release", "released" -> false
                else -> null
            }
        }
        return null
    }

    fun takeResult(code: Int, ok: Boolean, busy: Boolean, error: String?, busyName: String?): Pair<Boolean, String?> {
        // Success needs both HTTP 200 and ok; otherwise messages are chosen by precedence, so code
        // 0 with busy true reports the busy message, not the no-connection one.
        if (code == 200 && ok) {
            return Pair(true, null)
        }
        // A blank busyName is treated as absent, giving the busy message without a name.
        val name = if (busyName == null || busyName.isBlank()) null else busyName
        val message = when {
            error == "no_voice" -> "Вам не дали слова в этом канале"
            busy -> if (name != null) "Эфир занят: говорит $name" else "Эфир занят"
            code == 401 -> "Откройте Эфир — нужен повторный вход"
            code <= 0 -> "Нет связи с сервером"
            else -> "Не получилось взять эфир"
        }
        return Pair(false, message)
    }

    /// The status line. Names who is transmitting right now when known.
    fun text(phase: Phase, talking: Boolean, speaker: String?, busyBy: String? = null): String {
        // Talking overrides every phase; busyBy and speaker are only reached in LIVE, and busyBy
        // outranks speaker.
        return when {
            talking -> "Говорю… нажмите «Стоп», чтобы отпустить"
            phase == Phase.PAUSED_CALL -> "Пауза — идёт звонок"
            phase == Phase.CONNECTING -> "Подключаюсь к каналу…"
            phase == Phase.OFFLINE -> "Нет связи с каналом — пробую снова"
            phase == Phase.NEED_APP -> "Откройте Эфир, чтобы вернуться на связь"
            busyBy != null && !busyBy.isBlank() -> "Эфир занят: говорит $busyBy"
            speaker != null && !speaker.isBlank() -> "Говорит: $speaker"
            else -> "На связи — слушаю канал"
        }
    }

    fun title(c: Chan?): String {
        val title = c?.title ?: "—"
        return "📻 Рация: $title"
    }

    fun backoffMs(attempt: Int): Long {
        // Attempt 0 waits 3 s, 1 waits 10 s, 2 waits 30 s, and 3 or more stay at 60 s; negative
        // attempts behave like 0.
        return when {
            attempt <= 0 -> 3000L
            attempt == 1 -> 10000L
            attempt == 2 -> 30000L
            else -> 60000L
        }
    }

    fun startRoute(action: String?, actWeb: String, saved: Boolean, pageExtras: Boolean): Start {
       // An action other than actWeb always bails, even when a saved channel exists; only a launch
       // with no action falls through to the saved channel and then to page extras.
       return when {
            action == actWeb -> {
                Start.WEB
            }
            action != null -> {
                Start.BAIL
            }
            saved -> {
                Start.BG
            }
            pageExtras -> {
                Start.WEB
            }
            else -> Start.BAIL
        }
    }

}
