package ru.cytelio.efir.app

/**
 * Цикл переподключения звонка после обрыва: повторы через [Timers] до восстановления
 * ([recovered]), остановки ([stop]) или истечения срока ([onGiveUp]); «сейчас» — через [now].
 *
 * [orphan]: собеседник пропал — без relay повторы не запускаются, а срок цикла короче.
 */
class CallReconn(
    private val timers: Timers,
    /** Часы (мс), по умолчанию `System.currentTimeMillis()`. */
    private val now: () -> Long = { System.currentTimeMillis() },
    /** Колбэки жизненного цикла переподключения. */
    var onStart: (String) -> Unit = {},
    var onEnd: (Long, Int) -> Unit = { _, _ -> },
    var onTry: (Int, Long) -> Unit = { _, _ -> },
    var onGiveUp: (Long, Int) -> Unit = { _, _ -> },
) {
    /** Жив ли обходной путь (relay); спрашивается только после [orphan]. */
    var relayOk: () -> Boolean = { false }

    var active = false
        private set
    var t0 = 0L
        private set
    var tries = 0
        private set
    var orphaned = false
        private set
    private var deadlineH: Any? = null
    private var retryH: Any? = null

    // An orphaned call retries only while relay is alive.
    private fun canTry() = !orphaned || relayOk()

    private fun clear() {
        timers.cancel(deadlineH)
        deadlineH = null
        timers.cancel(retryH)
        retryH = null
    }

    private fun deadline(ms: Long) {
        timers.cancel(deadlineH)
        // Fires only if the loop is still active; the retry timer is cleared before onGiveUp so no
        // try follows the give-up.
        deadlineH = timers.post(ms) {
            if (active) {
                clear()
                active = false
                onGiveUp(now() - t0, tries)
            }
        }
    }

    private fun schedule(ms: Long) {
        timers.cancel(retryH)
        retryH = timers.post(ms) {
            // This timer has already run, so its handle is dropped before anything else.
            retryH = null
            // State may change between posting and firing, so both conditions are checked again.
            if (!active || !canTry()) return@post
            tries++
            // сама попытка — забота [onTry]; здесь только цикл.
            try {
                onTry(tries, now() - t0)
            } catch (_: Exception) {
            }
            // After every try the next follows RETRY_MS later, until recovered, stop or the
            // deadline.
            schedule(RETRY_MS)
        }
    }

    /** Немедленная попытка, если цикл идёт и повторы разрешены. */
    fun kick() {
        if (active && canTry()) schedule(0)
    }

    /**
     * Обрыв вида [kind]: запускает цикл; если цикл уже идёт, при «failed» сразу
     * пробует снова.
     */
    fun lost(kind: String) {
        // A repeated loss while active does not reset t0, tries or the deadline.
        if (active) {
            if (kind == "failed" && canTry()) schedule(0)
            return
        }
        active = true
        t0 = now()
        tries = 0
        onStart(kind)
        // без собеседника и без relay срок короче
        deadline(if (orphaned && !relayOk()) ORPHAN_MS else RECONNECT_MS)
        // "failed" tries at once; other kinds wait SETTLE_MS first.
        if (canTry()) schedule(if (kind == "failed") 0 else SETTLE_MS)
    }

    /**
     * Собеседник пропал: без relay повторы снимаются, цикл ждёт [recovered]/[stop]
     * или срока ([onGiveUp]). Идемпотентно.
     */
    fun orphan() {
        if (orphaned) return
        // orphaned is never cleared by stop or recovered, so later loss cycles also follow the
        // orphan rules.
        orphaned = true
        // Orphaning a running loop keeps its deadline; only pending retries are removed, and none
        // are while relay is alive.
        if (!active || relayOk()) return
        timers.cancel(retryH)
        retryH = null
    }

    /** Связь восстановилась: цикл и срок снимаются, зовётся [onEnd]. */
    fun recovered() {
        // Without an active loop onEnd is not called.
        if (!active) return
        val dur = now() - t0
        clear()
        active = false
        onEnd(dur, tries)
    }

    // Ends the loop silently, with no callback.
    fun stop() {
        clear()
        active = false
    }

    /** Таймеры: [post] возвращает ручку для [cancel]. */
    interface Timers {
        fun post(ms: Long, f: () -> Unit): Any?
        fun cancel(h: Any?)
    }

    companion object {
        const val SETTLE_MS = 2_000L
        const val RETRY_MS = 5_000L
        const val RECONNECT_MS = 45_000L
        const val ORPHAN_MS = 30_000L
        const val BYE_FLUSH_MS = 300L

        private val RX_T = Regex("\"t\"\\s*:\\s*\"bye\"")

        private val RX_CID = Regex("\"cid\"\\s*:\\s*\"?(-?\\d+|null)\"?")

        fun byeMsg(callId: Int?, now: Long = System.currentTimeMillis()): String =
            """{"t":"bye","cid":${callId ?: "null"},"ts":$now}"""

        /** Может ли вызываемый перезапустить звонок: не меньше 3 раз и 8с с offer. */
        fun calleeMayRestart(n: Int, sinceOfferMs: Long): Boolean =
            n >= 3 && sinceOfferMs >= 8_000L

        /**
         * Что делать после отбоя:
         *  - соединения не было          → 'end';
         *  - `disconnected`              → 'orphan';
         *  - `missed`/`finished`/`busy`/`declined` → 'end';
         *  - иначе (и без состояния)     → 'wait'.
         */
        fun hangupVerdict(srvState: String?, wasConnected: Boolean): String = when {
            // Checked first: without a connection any server state ends the call.
            !wasConnected -> "end"
            srvState == "disconnected" -> "orphan"
            srvState == "missed" || srvState == "finished" || srvState == "busy" || srvState == "declined" -> "end"
            else -> "wait"
        }

        /**
         * Сигнал bye по шине: `{"t":"bye","cid":…,"ts":…}`. Сигнал с cid другого звонка
         * отбрасывается; cid null или без cid — подходит.
         */
        fun isBye(text: String?, callId: Int?): Boolean {
            if (text == null || !text.trim().startsWith("{")) return false
            if (!RX_T.containsMatchIn(text)) return false
            val cid = RX_CID.find(text)?.groupValues?.get(1)
            // Same cid rule as for rec: only a known cid that differs from a known callId rejects.
            if (cid != null && cid != "null" && callId != null && cid != callId.toString()) return false
            return true
        }
    }
}
