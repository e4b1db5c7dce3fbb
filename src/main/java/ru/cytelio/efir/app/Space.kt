package ru.cytelio.efir.app

import android.content.Context
import android.net.Uri

/** Текущее пространство (origin) приложения: allowlist доверенных origin, выбор и его сохранение
 *  в prefs. Контекст задаёт [init]. */
object Space {
    /** Универсальная главная. */
    const val HOME = "https://site.example/messenger/"
    /** Бизнес-сайт, он же origin по умолчанию. */
    const val MAIN = "https://site.example"

    /** allowlist origin: только https, сабдомены допустимы, чужой host не подменить. */
    private val ORIGIN_RE = Regex("""^https://([a-z0-9-]+\.)?site\.example$""")
    /** origin тестового стенда: http(s), host и необязательный порт. */
    private val STAND_RE = Regex("""^https?://[a-z0-9.-]+(:[0-9]{1,5})?$""")
    private const val KEY = "origin"

    /**
     * Volatile so a context set by init on one thread is seen by others.
     */
    @Volatile private var app: Context? = null

    /** Привязать applicationContext. */
    fun init(ctx: Context) {
        app = ctx.applicationContext
    }

    fun appContext(): Context? = app

    /** origin тестового стенда; в этой сборке его нет. */
    fun debugStand(): String? = null

    /** Базовый адрес REST стенда; в этой сборке его нет. */
    internal fun debugApi(): String? = null

    /**
     * REST под [path] для текущего [origin]: адрес стенда, если он задан, иначе общее правило —
     * под /messenger-api.
     */
    fun api(path: String): String = (debugApi()?.plus(path) ?: "${origin()}/messenger-api$path")

    /** origin безопасен доверить пространству (реальный allowlist ИЛИ тестовый стенд). */
    fun isTrusted(origin: String): Boolean = ORIGIN_RE.matches(origin) || isDebugStandOrigin(origin)

    /** Совпадает ли origin со стендом: точно или тем же хостом с другим портом. */
    fun isDebugStandOrigin(origin: String): Boolean {
        val d = debugStand() ?: return false
        val o = origin.trimEnd('/').lowercase()
        return o == d || (o.substringBefore(':') == d.substringBefore(':') && STAND_RE.matches(o))
    }

    fun isDebugStandUrl(u: Uri?): Boolean {
        if (debugStand() == null) return false
        val host = u?.host ?: return false
        // Uri.port is -1 when the URL has no port, so no suffix is added.
        val port = if (u.port > 0) ":${u.port}" else ""
        return isDebugStandOrigin("${u.scheme}://$host$port")
    }

    /**
     * Приводит origin к виду без хвостового `/` в нижнем регистре. Недоверенный и `ws.`/`ws-`
     * сабдомены дают null, `www.` и `my.` переводятся в [MAIN].
     */
    fun normalize(origin: String): String? {
        val o = origin.trimEnd('/').lowercase()
        if (!isTrusted(o)) return null
        if (!isDebugStandOrigin(o)) {
            val host = o.removePrefix("https://")
            // www and my map to MAIN before the ws check runs.
            if (host == "www.site.example" || host == "my.site.example") return MAIN
            if (host.startsWith("ws.") || host.startsWith("ws-")) return null
        }
        return o
    }

    /** Текущее пространство: стенд, иначе сохранённое в prefs (если проходит гейт), иначе [MAIN]. */
    fun origin(): String {
        val stand = debugStand()
        if (stand != null) return stand
        // A stored value is re-checked on every read, so one that no longer passes the gate falls
        // back to MAIN.
        return app?.getSharedPreferences("efir", 0)?.getString(KEY, null)?.let { normalize(it) } ?: MAIN
    }

    /**
     * Принять новое пространство и сохранить его. Возвращает прежний origin, либо null, если
     * новый не прошёл гейт или уже открыт.
     */
    fun switchTo(origin: String): String? {
        val norm = normalize(origin) ?: return null
        // Read before the write below, otherwise prev would already equal the new origin.
        val prev = origin()
        if (norm == prev) return null
        // Before init this write is skipped, but prev is still returned.
        app?.getSharedPreferences("efir", 0)?.edit()?.putString(KEY, norm)?.apply()
        return prev
    }
}
