/*
 * Records a call as two separately encoded audio tracks and uploads them in pieces to a server.
 * PCM from onMic and onRemote is copied and posted to one handler thread. There it is mixed to
 * mono and resampled, padded with silence so each track keeps pace with wall-clock time, encoded
 * to AAC with ADTS headers, and flushed into a queue. An upload thread takes queue items in order
 * and posts them with retries, until a stop item carries the final durations. start must reach REC
 * before audio is accepted; stop drains the encoders on the handler thread, and the upload thread
 * returns the state to IDLE.
 */
package ru.cytelio.efir.app

import android.media.AudioManager
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.ToneGenerator
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import callbacks.ResultCallback
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Клиентская запись звука звонка.
 * Дорожка 0 = свой звук (микрофон), дорожка 1 = звук собеседника — пишутся
 * РАЗДЕЛЬНО, по своим кускам на каждую дорожку.
 * Кодирование AAC-LC mono 16k в ADTS; чанки грузятся последовательно с повтором
 * (до 10 мин на чанк); раз в 10 с на сервер уходит ping.
 * Тишина по дорожке кодируется нулями.
 */
class CallRecorder(
    private val apiBase: String,
    private val token: () -> String,          // X-Tinode-Auth токен
    val topic: String,
    myWire: String?,                          // дорожка 0: свой звук (микрофон)
    peerWire: String                          // дорожка 1: звук собеседника
) {
    /**
     * Lifecycle: IDLE goes to STARTING in start, then to REC or back to IDLE on the server reply.
     * REC goes to STOPPING in stop, and the upload thread sets IDLE again once it handles the stop
     * item.
     */
    enum class St { IDLE, STARTING, REC, STOPPING }

    /**
     * Only the connect timeout is set here; one client serves both control posts and chunk
     * uploads.
     */
    private val http = OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).build()

    /**
     * Index equals track number: tracks[0] is the microphone and tracks[1] the peer. Item.tno and
     * the stop durations use the same numbers.
     */
    private val tracks = arrayOf(Track(0, myWire), Track(1, peerWire))
    /**
     * All encoding, padding and flushing runs on this one thread, so Track fields are touched
     * without locks.
     */
    private val handlerThread = HandlerThread("efir-callrec").also { it.start() }
    private val handler = Handler(handlerThread.looper)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Unbounded hand-off from the handler thread to the upload thread. Items upload strictly in
     * put order, and the stop item is put last.
     */
    private val queue = LinkedBlockingQueue<Item>()

    /**
     * Written on the main thread, the upload thread and whatever thread calls start or stop, and
     * read by all of them, hence volatile.
     */
    @Volatile var state: St = St.IDLE
        private set
    @Volatile var sid: String? = null
        private set
    /**
     * Sampled when onMic is called, not when the posted work runs, so a toggle applies to buffers
     * delivered after it.
     */
    @Volatile var micOn: Boolean = true        // false → вместо микрофона пишется тишина
    /**
     * Counts consecutive chunk retries. It resets to zero on the next accepted or dropped chunk
     * and sets the backoff length.
     */
    @Volatile var failed: Int = 0
        private set
    /**
     * Wall-clock origin of the session; every silence target is measured from it, so it is set
     * before the encoders open.
     */
    private var startMs = 0L
    private var uploadThread: Thread? = null

    /** Колбэк дёрнется на главном потоке при смене state/failed. */
    var onChange: (() -> Unit)? = null

    /**
     * Measured from startMs, so it keeps counting through STOPPING until the upload thread sets
     * IDLE.
     */
    val elapsedMs: Long get() = if (state == St.REC || state == St.STOPPING)
        System.currentTimeMillis() - startMs else 0L

    /**
     * Per-track encoder state, touched only on the handler thread. written drives silence padding
     * and the final duration, fed drives presentation timestamps, and encode raises both together.
     * dead is set on any encoder failure and turns the track into a no-op.
     */
    inner class Track(val tno: Int, val wire: String?) {
        val out = ByteArrayOutputStream()        // накопленные фреймы (ADTS) до flush
        var enc: MediaCodec? = null
        /**
         * Next chunk number for this track, raised on each flush, so parts of one track go out as
         * 0, 1, 2 in upload order.
         */
        var part = 0
        var fed = 0L                             // сэмплов отдано в энкодер (дорожка)
        var written = 0L                         // сэмплов реально в дорожку за сессию
        var dead = false
    }

    /**
     * Either a chunk (bytes set) or the stop signal. The stop signal has tno and part -1 and
     * carries stopDur as pairs of track number and milliseconds.
     */
    class Item(val tno: Int, val part: Int, val wire: String?,
               val bytes: ByteArray?, val stopDur: List<Pair<Int, Long>>? = null)

    /**
     * Listener exceptions are swallowed, so a failing UI callback cannot break the recorder
     * threads.
     */
    private fun emit() { main.post { try { onChange?.invoke() } catch (_: Exception) {} } }

    // ── управление сессией ───────────────────────────────────────────────────

    fun start(done: (String?) -> Unit) {
        // Ignored unless idle, so repeated calls during start-up or recording do nothing.
        if (state != St.IDLE) return
        state = St.STARTING; emit()
        Thread {
            val r = post("/callrec/start", JSONObject().put("topic", topic).put("kind", "call"))
            val code = r.first
            val body = r.second
            // An absent or empty sid counts as failure.
            val newSid = body?.optString("sid")?.takeIf { it.isNotEmpty() }
            main.post {
                if (newSid == null) {
                    state = St.IDLE; emit()
                    try { handlerThread.quitSafely() } catch (_: Exception) {}
                    // A body with off=true reports "off". Otherwise the server's error string is
                    // used, else "http_<code>" for a real status, else "net" when post returned
                    // -1. The handler thread is shut down here, as it is after stop.
                    if (body != null && body.optBoolean("off")) { done("off"); return@post }
                    done(body?.optString("error")?.takeIf { it.isNotEmpty() }
                        ?: if (code > 0) "http_$code" else "net")
                    return@post
                }
                // sid and startMs are set before the encoders open and the tick is scheduled,
                // because feed, pad and the upload loop all read them.
                sid = newSid
                startMs = System.currentTimeMillis()
                state = St.REC
                // Encoders open on the handler thread, so audio posted afterwards runs against
                // opened encoders; the first tick follows one second later.
                handler.post { for (t in tracks) openEnc(t) }
                handler.postDelayed(tick, 1000L)
                uploadThread = Thread({ uploadLoop() }, "efir-callrec-up").also { it.start() }
                main.postDelayed(ping, 10_000L)
                NatLog.now("nat_callrec_start", "sid=$newSid", mapOf("topic" to topic))
                emit()
                done(null)
            }
        }.start()
    }

    fun stop() {
        // Only a running session can stop. STOPPING makes onMic, onRemote, feed and the tick
        // return early.
        if (state != St.REC) return
        state = St.STOPPING; emit()
        main.removeCallbacks(ping)
        handler.removeCallbacks(tick)
        // Audio already posted is skipped by feed's state check; drainAndClose fills that time
        // with silence instead.
        handler.post { drainAndClose() }
    }

    /** Микрофон (дорожка 0), 16-bit PCM; при выключенном микрофоне пишется тишина. */
    fun onMic(data: ByteArray, sr: Int, ch: Int) {
        if (state != St.REC) return
        // The caller may reuse its buffer, so the bytes are copied before the post.
        val copy = data.copyOf()
        val live = micOn
        handler.post { feed(tracks[0], copy, copy.size, sr, ch, live) }
    }

    /** Удалённый звук (дорожка 1), 16-bit PCM. */
    fun onRemote(buf: ByteBuffer, bits: Int, sr: Int, ch: Int, frames: Int) {
        if (state != St.REC || bits != 16) return
        // Byte length of 16-bit interleaved PCM: 480 frames of stereo give 480*2*2 = 1920 bytes.
        // Buffers shorter than that are skipped.
        val len = frames * ch * 2
        // duplicate reads without moving the caller's buffer position.
        val dup = buf.duplicate()
        if (dup.remaining() < len) return
        val bytes = ByteArray(len); dup.get(bytes)
        handler.post { feed(tracks[1], bytes, len, sr, ch, true) }
    }

    // ── handler-тик: пад недосланной тишины + периодический flush ─────────────
    private val tick: Runnable = object : Runnable {
        private var lastFlush = 0L
        // Runs every second. It pads each track with the silence padIdle computes from written and
        // wall time, so a track with no incoming audio still advances. Every 10 s of wall time it
        // also flushes the encoded bytes into the queue. It reschedules itself only while
        // recording.
        override fun run() {
            if (state != St.REC) return
            val wall = System.currentTimeMillis() - startMs
            for (t in tracks) pad(t, CallRecLogic.padIdle(t.written, wall))
            // lastFlush starts at 0, so the first flush happens on the first tick at or after 10
            // s.
            if (wall - lastFlush >= 10_000L) {
                lastFlush = wall
                for (t in tracks) flush(t)
            }
            handler.postDelayed(this, 1000L)
        }
    }

    /**
     * Keep-alive every 10 s on a throwaway thread, with its result ignored. It stops through
     * removeCallbacks in stop or through the state check.
     */
    private val ping: Runnable = object : Runnable {
        override fun run() {
            if (state != St.REC) return
            val s = sid ?: return
            Thread { post("/callrec/ping", JSONObject().put("sid", s)) }.start()
            main.postDelayed(this, 10_000L)
        }
    }

    // ── encode ───────────────────────────────────────────────────────────────

    private fun openEnc(t: Track) {
        // AAC-LC at 16 kHz mono and 32 kbit/s, matching the mono 16 kHz samples feed produces. On
        // failure only this track is marked dead; the other keeps recording.
        try {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16000, 1)
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            format.setInteger(MediaFormat.KEY_BIT_RATE, 32000)
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)
            val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            t.enc = codec
        } catch (e: Exception) {
            t.dead = true
            NatLog.now("nat_callrec_fail", "enc ${t.tno} ${TinodeLink.errDesc(e)}")
        }
    }

    /**
     * CallRecLogic mixes the input to mono and brings it to 16 kHz. padBefore then sets how much
     * silence goes in first, from written, the elapsed wall time and the new sample count. When
     * live is false the same number of zero samples is encoded, so a muted mic still advances the
     * track.
     */
    private fun feed(t: Track, b: ByteArray, len: Int, sr: Int, ch: Int, live: Boolean) {
        if (state != St.REC || t.dead) return
        val src = CallRecLogic.toMono(b, len, ch)
        val src16 = CallRecLogic.resample(src, sr)
        val samples = if (live) src16 else ShortArray(src16.size)   // mute → тишина
        val wall = System.currentTimeMillis() - startMs
        pad(t, CallRecLogic.padBefore(t.written, wall, samples.size))   // тишина до текущего момента
        encode(t, samples)
    }

    /**
     * Encodes n zero samples in pieces of at most 1600 (0.1 s at 16 kHz): 4000 gives 1600, 1600,
     * 800. An n of zero or less encodes nothing.
     */
    private fun pad(t: Track, n: Long) {
        var left = n
        while (left > 0) {
            val c = minOf(left, 1600L).toInt()
            encode(t, ShortArray(c))   // нулевой буфер → тишина в AAC
            left -= c
        }
    }

    /**
     * Spreads samples over as many input buffers as needed, each holding capacity/2 samples; a
     * 16384-byte buffer takes 8192. Output is drained after each buffer, so t.out grows while
     * feeding.
     */
    private fun encode(t: Track, samples: ShortArray) {
        // A dead track's codec is fed no more: the tick and the final padding pass through here.
        val enc = t.enc?.takeIf { !t.dead } ?: return
        var off = 0
        try {
            var spin = 0
            while (off < samples.size) {
                // Waits up to 10 ms for an input buffer. Each miss drains output to free the
                // codec, and after 200 misses (about 2 s plus drain time) the encoder counts as
                // stuck.
                val idx = enc.dequeueInputBuffer(10_000L)
                if (idx < 0) {
                    drain(t, false)          // дай энкодеру продохнуть
                    if (++spin > 200) throw IllegalStateException("encoder stuck")
                    continue
                }
                val ib = enc.getInputBuffer(idx) ?: continue
                ib.clear()
                // Samples are written as 16-bit shorts in native byte order.
                ib.order(ByteOrder.nativeOrder())
                val maxShorts = ib.capacity() / 2
                val n = minOf(samples.size - off, maxShorts)
                for (i in 0 until n) ib.putShort(samples[off + i])
                // Presentation time in microseconds from samples fed: fed=16000 gives 1,000,000
                // µs, one second.
                enc.queueInputBuffer(idx, 0, n * 2, t.fed * 1_000_000L / 16000, 0)
                t.fed += n; t.written += n; off += n
                drain(t, false)
            }
        } catch (e: Exception) {
            t.dead = true        // fail-open: эту дорожку больше не трогаем
            NatLog.now("nat_callrec_fail", "encode ${t.tno} ${TinodeLink.errDesc(e)}")
        }
    }

    /**
     * Pulls encoded frames and appends each to t.out behind an ADTS header from CallRecLogic.adts;
     * codec-config buffers are not written. Without eos it returns as soon as no output is ready.
     * With eos it waits up to 10 ms per try until the end-of-stream flag, for at most 2000 tries.
     */
    private fun drain(t: Track, eos: Boolean) {
        val enc = t.enc ?: return
        val info = MediaCodec.BufferInfo()
        var guard = 0
        while (guard++ < 2000) {
            val idx = enc.dequeueOutputBuffer(info, if (eos) 10_000L else 0L)
            if (idx >= 0) {
                val ob = enc.getOutputBuffer(idx)
                if (ob != null && info.size > 0 &&
                    info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                    val aac = ByteArray(info.size)
                    ob.position(info.offset); ob.get(aac, 0, info.size)
                    t.out.write(CallRecLogic.adts(aac.size))
                    t.out.write(aac)
                }
                enc.releaseOutputBuffer(idx, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
            } else if (idx == MediaCodec.INFO_TRY_AGAIN_LATER && !eos) {
                return                 // нет готового вывода — назад к кормёжке
            }
            // INFO_TRY_AGAIN_LATER при eos → продолжаем ждать
        }
    }

    /** Допишет тишину до текущего момента, закроет энкодеры, финальный flush и сигнал stop в очередь. */
    private fun drainAndClose() {
        // Final silence target in samples: wall=2500 ms gives 40000. A track with 38400 written
        // gets 1600 zeros, so live tracks end at the same length.
        val wall = System.currentTimeMillis() - startMs
        val target = wall * 16000 / 1000
        for (t in tracks) {
            if (target > t.written) pad(t, target - t.written)
            // Closing before the flush puts the frames released by end of stream into this last
            // chunk.
            closeEnc(t)
            flush(t)
        }
        // Durations in ms come from written samples: 40000 gives 2500. The item is put after every
        // track's last chunk, so stop is sent last.
        queue.put(Item(-1, -1, null, null, tracks.map { it.tno to it.written * 1000 / 16000 }))
        NatLog.now("nat_callrec_stop", "sid=$sid ms=$wall", mapOf("topic" to topic, "ms" to wall))
    }

    private fun closeEnc(t: Track) {
        val enc = t.enc ?: return
        // A dead track gets no end of stream, which a stuck codec would wait out; it is only released.
        if (!t.dead) try {
            // Waits up to 50 ms for a buffer to carry the empty end-of-stream input; drain(true)
            // runs even if none comes.
            val idx = enc.dequeueInputBuffer(50_000L)
            if (idx >= 0) enc.queueInputBuffer(idx, 0, 0,
                t.fed * 1_000_000L / 16000, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            drain(t, true)
        } catch (_: Exception) {}
        // stop and release are tried even if end of stream failed. Setting enc to null makes later
        // drain calls return at once.
        try { enc.stop() } catch (_: Exception) {}
        try { enc.release() } catch (_: Exception) {}
        t.enc = null
    }

    /**
     * An empty buffer queues nothing, so part numbers advance only for chunks with data.
     */
    private fun flush(t: Track) {
        if (t.out.size() == 0) return
        val b = t.out.toByteArray(); t.out.reset()
        queue.put(Item(t.tno, t.part++, t.wire, b))
    }

    // ── upload/post ──────────────────────────────────────────────────────────

    private fun uploadLoop() {
        // Set once the server answers DEAD. Later chunks are skipped and stop is not sent, but the
        // loop still consumes items until the stop item.
        var dead = false
        while (true) {
            // An interrupt ends the loop without resetting state.
            val it = try { queue.take() } catch (_: InterruptedException) { return }
            val sid = this.sid ?: return
            if (it.stopDur != null) {          // сигнал закрытия — финал
                val arr = JSONArray()
                for ((tno, d) in it.stopDur) arr.put(JSONObject().put("tno", tno).put("dur_ms", d))
                if (!dead) {
                    // Up to three tries, 3 s apart, ending at the first 2xx. State returns to IDLE
                    // afterwards either way.
                    for (attempt in 0 until 3) {
                        val r = post("/callrec/stop", JSONObject().put("sid", sid).put("tracks", arr))
                        if (r.first in 200..299) break
                        Thread.sleep(3000L)
                    }
                }
                main.post { state = St.IDLE; this.sid = null; emit() }
                handlerThread.quitSafely()
                return
            }
            val bytes = it.bytes
            if (!dead && bytes != null) {
                // One chunk is retried until it is accepted, dropped or dead, or until 10 min from
                // its first attempt pass. After that it is abandoned and the next item is taken.
                val deadline = System.currentTimeMillis() + 600_000L // глобальный бюджет 10 мин на чанк
                while (true) {
                    val (code, body) = postBytes(
                        "/callrec/chunk?" + CallRecLogic.chunkQuery(sid, it.tno, it.part, it.wire), bytes)
                    when (CallRecLogic.chunkVerdict(code, body)) {
                        // OK and DROP both count as done; a dropped chunk is not sent again.
                        CallRecLogic.Up.OK, CallRecLogic.Up.DROP -> {
                            if (failed != 0) { failed = 0; emit() }
                            break
                        }
                        CallRecLogic.Up.DEAD -> {
                            // сессия мертва → остальные чанки и stop не отправляются
                            dead = true
                            break
                        }
                        CallRecLogic.Up.RETRY -> {
                            failed++; emit()
                            if (System.currentTimeMillis() > deadline) break
                            Thread.sleep(CallRecLogic.backoffMs(failed))
                        }
                    }
                }
            }
        }
    }

    /** POST JSON (control-plane), {@code X-Tinode-Auth}. */
    private fun post(path: String, body: JSONObject): Pair<Int, JSONObject?> {
        // The token goes both into the header and into the JSON body as "token", and put changes
        // the caller's JSONObject.
        val tok = token()
        return try {
            val req = Request.Builder()
                .url(apiBase.trimEnd('/') + path)
                .header("X-Tinode-Auth", "Token $tok")
                .method("POST", body.put("token", tok).toString().toRequestBody(JSON_T))
                .build()
            // Any status returns its code, with null for a non-JSON body. An exception gives -1
            // and null, which start reports as "net".
            http.newCall(req).execute().use { r ->
                Pair(r.code, try { JSONObject(r.body?.string() ?: "") } catch (_: Exception) { null })
            }
        } catch (e: Exception) {
            NatLog.log("nat_callrec_http", "$path ${TinodeLink.errDesc(e)}"); Pair(-1, null)
        }
    }

    /** POST бинарного чанка, тот же X-Tinode-Auth. */
    private fun postBytes(path: String, data: ByteArray): Pair<Int, String?> {
        // Network errors are not logged here; they give -1 and a null body, which go to
        // chunkVerdict.
        return try {
            val req = Request.Builder()
                .url(apiBase.trimEnd('/') + path)
                .header("X-Tinode-Auth", "Token ${token()}")
                .method("POST", data.toRequestBody(BIN_T))
                .build()
            http.newCall(req).execute().use { r -> Pair(r.code, r.body?.string()) }
        } catch (_: Exception) { Pair(-1, null) }
    }

    // ── фича-флаг записи звонков по пространству: кэш на 5 мин, обновление через /features ──
    companion object {
        private val JSON_T = "application/json; charset=utf-8".toMediaType()
        private val BIN_T = "application/octet-stream".toMediaType()
        /**
         * Keyed by space name; each value is the flag and the time it was stored, for the 5-minute
         * cache.
         */
        private val flags = ConcurrentHashMap<String, Pair<Boolean, Long>>()

        fun beep(times: Int = 2) {
            try {
                // Voice-call stream at volume 70: a double beep when times > 1, else a single one.
                // The generator is released after 900 ms on the main thread.
                val tg = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70)
                tg.startTone(if (times > 1) ToneGenerator.TONE_PROP_BEEP2
                             else ToneGenerator.TONE_PROP_BEEP, 500)
                Handler(Looper.getMainLooper()).postDelayed({
                    try { tg.release() } catch (_: Exception) {}
                }, 900L)
            } catch (_: Exception) {}
        }

        fun flagFor(space: String?): Boolean? {
            // Reads the cache only, with no expiry check and no fetch. Returns null when the space
            // cannot be resolved or was never fetched.
            val entry = try { Spaces.byName(space) ?: Spaces.current() } catch (_: Exception) { null }
                ?: return null
            return flags[entry.space]?.first
        }

        /**
         * A cache entry younger than 300,000 ms (5 min) answers at once on the caller's thread.
         * Otherwise, with a login, a background fetch answers later. Failing both, the previous
         * value or false is returned synchronously.
         */
        fun refreshFlag(space: String?, done: (Boolean) -> Unit) {
            val entry = try { Spaces.byName(space) ?: Spaces.current() } catch (_: Exception) { null }
            // An unresolved space uses the "" key.
            val key = entry?.space ?: ""
            val prev = flags[key]?.first
            val cached = flags[key]
            if (cached != null && System.currentTimeMillis() - cached.second < 300_000L) {
                done(cached.first); return
            }
            if (entry != null && entry.login.isNotEmpty()) {
                Thread(AuthTask(entry, prev, key, ResultCallback(done))).start()
                return
            }
            done(prev ?: false)
        }

        /** The fetch thread of [refreshFlag] (AuthTask kind 1). */
        fun record(entry: Spaces.Entry, prev: Boolean?, key: String, done: (Boolean) -> Unit) {
            val body: String? = try {
                val c = URL(entry.api("/features?login=" + Uri.encode(entry.login)))
                    .openConnection() as HttpURLConnection
                c.connectTimeout = 7000; c.readTimeout = 7000
                c.setRequestProperty("User-Agent", AppUa.value)
                try {
                    // Any status but 200, or any exception, yields a null body.
                    if (c.responseCode != 200) null
                    else c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                } finally {
                    c.disconnect()
                }
            } catch (_: Exception) { null }
            // On failure the previous value or false is returned and the cache is left unchanged,
            // so the next refreshFlag fetches again.
            val v = if (body != null) CallRecLogic.flagOn(body) else prev ?: false
            if (body != null) flags[key] = v to System.currentTimeMillis()
            // Here done always runs on the main thread, unlike the synchronous paths of
            // refreshFlag.
            Handler(Looper.getMainLooper()).post { done(v) }
        }
    }
}
