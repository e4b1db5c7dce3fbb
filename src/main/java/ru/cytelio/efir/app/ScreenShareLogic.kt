package ru.cytelio.efir.app

import java.util.regex.Pattern

object ScreenShareLogic {

    enum class View { NONE, CAMERA, SCREEN }

    const val ZOOM_MIN = 1f
    const val ZOOM_MAX = 5f

    /** Какое видео показывать: демонстрацию экрана, камеру или ничего. */
    fun view(
        audioOnly: Boolean,
        hasRemoteVideo: Boolean,
        peerScreen: Boolean?,
    ): View = when {
        !hasRemoteVideo -> View.NONE
        peerScreen == true -> View.SCREEN
        peerScreen == false -> if (audioOnly) View.NONE else View.CAMERA
        // With an unknown peer flag on an audio call, any remote video is taken to be the screen.
        audioOnly -> View.SCREEN   // аудиозвонок: единственное видео — демонстрация
        else -> View.CAMERA
    }

    fun clampScale(s: Float) = s.coerceIn(ZOOM_MIN, ZOOM_MAX)

    /** Пересчёт сдвига при смене масштаба так, чтобы точка под `focus` осталась на месте. */
    fun zoomShift(shift: Float, focus: Float, oldScale: Float, newScale: Float): Float {
        // Avoids dividing by zero before the first valid scale.
        if (oldScale <= 0f) return shift
        // Keeps the content point under focus fixed: (focus - shift) / scale is the same before
        // and after. Example: shift 10, focus 50, scale 1 → 2 gives 50 - 40 * 2 = -30.
        return focus - (focus - shift) * (newScale / oldScale)
    }

    /** Клэмп сдвига так, чтобы заполнить рамку; если по оси всё вмещается — центрируем (0). */
    fun clampShift(shift: Float, content: Float, scale: Float, frame: Float): Float {
        // Half of the overflow of scaled content past the frame. Example: content 100, scale 2,
        // frame 120 gives range 40, so shift stays within ±40.
        val range = (content * scale - frame) / 2f
        return if (range <= 0f) 0f else shift.coerceIn(-range, range)
    }

    /** Нужно ли включить приём видео в исходящем оффере. На аудиозвонке — только если уже есть
     *  видео-транссивер. */
    fun offerReceiveVideo(audioOnly: Boolean, hasVideoTransceiver: Boolean): Boolean =
        !audioOnly || hasVideoTransceiver

    /** Первый собеседник, который сейчас шарит экран. */
    fun <T> focusOf(peers: List<T>, sharing: (T) -> Boolean): T? = peers.firstOrNull(sharing)

    // Системный control-протокол: `{"t":"screen","on":b,"cid":id,"ts":ms}`; cid — id звонка, ts — время отправки.
    fun screenMsg(on: Boolean, callId: Int?, ts: Long = System.currentTimeMillis()) =
        """{"t":"screen","on":$on,"cid":${callId ?: "null"},"ts":$ts}"""

    fun caption(name: String): String {
        val who = name.trim().ifEmpty { "Собеседник" }
        return "$who показывает экран"
    }

    /**
     * Разобрать системное control-сообщение демонстрации. null — это не screen-сообщение/чужой cid → игнор.
     */
    fun parseScreen(text: String?, callId: Int?): Boolean? {
        if (text == null) return null
        val s = text.trim()
        if (!s.startsWith("{") || !RX_T.containsMatchIn(text)) return null
        val cid = RX_CID.find(text)?.groupValues?.get(1)
        // Only two numeric ids that differ reject the message. A missing or "null" cid, or no
        // local call id, is accepted.
        if (cid != null && cid != "null" && callId != null && cid != callId.toString()) return null
        val on = RX_ON.find(text)?.groupValues?.get(1)
        // No "on" field gives null, which is treated the same as a foreign message.
        return on?.let { it == "true" || it == "1" }
    }

    /**
     * Флаг screenshare из поля `flags` JSON-объекта с ключами-bool.
     * null — поле не задано. Полный JSON-парсинг не нужен — читается только первый вложенный объект.
     */
    fun flagOn(body: String?): Boolean? {
        if (body == null) return null
        val key = body.indexOf("\"flags\"")
        if (key < 0) return null
        val open = body.indexOf('{', key)
        val close = if (open >= 0) body.indexOf('}', open) else -1
        if (open < 0 || close < 0) return null
        // The searched text runs only to the first '}' after "flags", so the flags object must be
        // flat. If flags is present but screenshare is not, the result is false, not null.
        return Pattern.compile("\"screenshare\"\\s*:\\s*(true|1|\"1\")").matcher(body.substring(open, close + 1)).find()
    }

    private val RX_T = Regex("\"t\"\\s*:\\s*\"screen\"")
    private val RX_ON = Regex("\"on\"\\s*:\\s*(true|false|1|0)")
    private val RX_CID = Regex("\"cid\"\\s*:\\s*\"?(-?\\d+|null)\"?")
}
