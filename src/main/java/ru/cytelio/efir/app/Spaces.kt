/*
 * Keeps a book of up to MAX spaces as a JSON array in the "efir" SharedPreferences, plus a
 * per-origin map of registration keys and a flag that a pool has been replaced. Every read goes
 * through all(), which re-parses the stored array, and every write goes through save(), so nothing
 * is cached except lastOut. The current entry is built from Space.origin() and the session login
 * and token kept outside the book. replace() swaps the whole pool from a JSON payload, and
 * upsertFromAuth() adds or updates one entry after login.
 */
package ru.cytelio.efir.app

import android.content.Context
import android.content.SharedPreferences
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

// кастомные пространства: список в prefs; активное = origin из Space.origin().
object Spaces {
  fun defaultLabel(space: String): String = when (space) {
    "main" -> "Портал"
    "obshee" -> "Общее"
    "demo" -> "Демо"
    else -> space
  }

  /**
   * One space in the book; toJson() and parse() must keep the same keys so a saved entry reads
   * back unchanged.
   */
  data class Entry(
      val space: String,
      val origin: String,
      val login: String,
      val authToken: String,
      val label: String = "",
      val mute: Boolean = false,
  ) {
    fun toJson(): JSONObject =
        JSONObject()
            .put("space", space)
            .put("origin", origin)
            .put("login", login)
            .put("authToken", authToken)
            .put("label", label)
            .put("mute", mute)

    /**
     * When Space.debugApi() returns a value, it is used as the base instead of this entry's
     * origin.
     */
    fun api(path: String): String = Space.debugApi()?.let { it + path } ?: "$origin/messenger-api$path"

    fun title(): String = label.ifBlank { defaultLabel(space) }
  }

  private const val KEY_REG = "spaces_reg" // {origin: regKey}
  private const val KEY_HUB = "spaces_hub" // пул уже подтверждён (replace был)

  private const val KEY_BOOK = "spaces_v1"
  const val MAX = 8

  /**
   * Drops the object when its origin fails Space.normalize, falls back to nameOf(origin) when
   * space is empty, and truncates each string field to a fixed length.
   */
  private fun parse(o: JSONObject?): Entry? {
    o ?: return null
    val origin = Space.normalize(o.optString("origin")) ?: return null
    val space = o.optString("space").trim().lowercase().ifEmpty { nameOf(origin) }.take(64)
    return Entry(space, origin, o.optString("login").take(128), o.optString("authToken").take(4096), o.optString("label").take(40), o.optBoolean("mute", false))
  }

  private fun prefs(): SharedPreferences? = Space.appContext()?.getSharedPreferences("efir", Context.MODE_PRIVATE)

  private fun save(list: List<Entry>) {
    val arr = JSONArray()

    // Entries past MAX are silently dropped here, so callers never have to trim their lists.
    list.take(MAX).forEach { arr.put(it.toJson()) }

    prefs()?.edit()?.putString(KEY_BOOK, arr.toString())?.apply()
  }

  /**
   * Broken or non-array JSON yields an empty list instead of an exception, and invalid elements
   * are skipped one by one.
   */
  fun all(): List<Entry> = prefs()?.getString(KEY_BOOK, null)?.let { raw ->
      try {
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { parse(arr.optJSONObject(it)) }
      } catch (e: Exception) {
        emptyList()
      }
    } ?: emptyList()

  fun byName(space: String?): Entry? {
    val s = space?.trim()?.lowercase().orEmpty()

    if (s.isEmpty()) return null

    // Falls back to current() so the active origin is found even when it was never added to the
    // book.
    return all().find { it.space == s } ?: current().let { if (it.space == s) it else null }
  }

  fun byOrigin(origin: String): Entry? {
    val o = Space.normalize(origin) ?: return null

    return all().find { it.origin == o } ?: current().let { if (it.origin == o) it else null }
  }

  fun clear(): List<Entry> {
    val old = all()

    // Also clears the hub flag and all registration keys, not just the book, and returns the book
    // as it was before the wipe.
    prefs()?.edit()?.remove(KEY_BOOK)?.remove(KEY_HUB)?.remove(KEY_REG)?.apply()

    return old
  }

  fun current(): Entry {
    val p = prefs()

    val origin = Space.origin()

    val mine = all().find { it.origin == origin }

    // Login and token come from the plain "login" and "authToken" prefs, never from the book
    // entry; the book supplies only space, label and mute.
    return Entry(mine?.space ?: nameOf(origin), origin, p?.getString("login", "") ?: "", p?.getString("authToken", "") ?: "", mine?.label.orEmpty(), mine?.mute ?: false)
  }

  fun forPush(space: String?): Entry = byName(space) ?: current()

  // ключ регистрации: токен, логин, наличие сессии и день. markRegistered сохраняет его
  // по origin, isRegistered сравнивает с ним — регистрируемся заново, только если ключ сменился.
  fun regKey(token: String, login: String, hasAuth: Boolean, day: Long = System.currentTimeMillis() / 86400000L): String =

      Integer.toHexString("$token|$login|${if (hasAuth) "a" else "-"}|urg|$day".hashCode())

  /**
   * Treats a non-empty authToken as an active session when building the key.
   */
  fun regKey(token: String, e: Entry): String = regKey(token, e.login, e.authToken.isNotEmpty())

  fun forgetReg(origin: String? = null) {
    val p = prefs() ?: return

    if (origin == null) {
      p.edit().remove(KEY_REG).apply()

      return
    }

    // A corrupt registration map is replaced by an empty one, which drops every stored key.
    val m = try { JSONObject(p.getString(KEY_REG, "{}") ?: "{}") } catch (e: Exception) { JSONObject() }

    m.remove(origin)

    p.edit().putString(KEY_REG, m.toString()).apply()
  }

  fun hub(): Boolean = prefs()?.getBoolean(KEY_HUB, false) ?: false

  /**
   * Returns false when nothing is stored for the origin or the stored map cannot be parsed.
   */
  fun isRegistered(origin: String, key: String): Boolean = try { JSONObject(prefs()?.getString(KEY_REG, "{}") ?: "{}").optString(origin) == key } catch (e: Exception) { false }

  fun markRegistered(origin: String, key: String) {
    val p = prefs() ?: return

    val m = try { JSONObject(p.getString(KEY_REG, "{}") ?: "{}") } catch (e: Exception) { JSONObject() }

    m.put(origin, key)

    p.edit().putString(KEY_REG, m.toString()).apply()
  }

  fun multi(): Boolean = all().size > 1

  fun nameOf(origin: String): String {
    val o = Space.normalize(origin) ?: origin.trimEnd('/').lowercase()

    if (o == "https://site.example") return "main"

    val host = o.removePrefix("https://")

    return if (host.endsWith(".site.example")) host.removeSuffix(".site.example") else o
  }

  fun originOf(space: String): String? {
    val s = space.trim().lowercase()

    if (s.isEmpty()) return null
    if (s == "main") return "https://site.example"
    if (s.startsWith("http")) return Space.normalize(s)

    if (!Pattern.matches("^[a-z0-9][a-z0-9-]{0,31}$", s) || s == "ws" || s.startsWith("ws-") || s == "my" || s == "www") return null

    return "https://$s.site.example"
  }

  /**
   * Removing an entry also deletes its registration key, so the next registration check for that
   * origin fails.
   */
  fun remove(origin: String): Entry? {
    val o = Space.normalize(origin) ?: return null

    val old = all()

    val hit = old.find { it.origin == o } ?: return null

    save(old - hit)

    forgetReg(o)

    return hit
  }

  // origin'ы, помеченные out в последнем replace
  @Volatile
  private var lastOut: Set<String> = emptySet()

  // полная замена пула (out — отозванные); возвращает новый пул и записи, выпавшие из него.
  fun replace(json: String): Pair<List<Entry>, List<Entry>> {
    val out = HashSet<String>()
    // Any parse error returns two empty lists before lastOut or the book is touched.
    val new = try {
        val arr = JSONArray(json)

        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .forEach { if (it.optBoolean("out", false)) Space.normalize(it.optString("origin"))?.let(out::add) }

        (0 until arr.length()).mapNotNull { parse(arr.optJSONObject(it)) }
            .distinctBy { it.origin }
            .take(MAX)
    } catch (e: Exception) {
        return emptyList<Entry>() to emptyList()
    }

    lastOut = out
    val old = all()
    // записи без токена берут логин/токен из прежней записи того же origin, если он не отозван
    val merged = new.map { e ->
      val host = old.find { it.origin == e.origin }
        // An entry without a token keeps the old token for the same origin and takes the old login
        // only if its own login is empty.
        if (host != null && e.authToken.isEmpty() && e.origin !in out) e.copy(login = e.login.ifEmpty { host.login }, authToken = host.authToken)
        else e
    }
    // прежние записи, которых нет в новом пуле
    val dormant = old.filter { o -> merged.none { it.origin == o.origin } }

    save(merged)

    // The hub flag is set only after a successful replace.
    prefs()?.edit()?.putBoolean(KEY_HUB, true)?.apply()

    return merged to dormant
  }

  // подпись источника пуша (только при multi)
  fun sourceLabel(space: String?): String? {
    if (!multi()) return null

    return byName(space)?.title()
  }

  fun upsertFromAuth(origin: String, login: String, authToken: String): Entry? {
    val o = Space.normalize(origin) ?: return null

    // An empty login together with an empty token returns null and leaves the book unchanged.
    if (login.isEmpty() && authToken.isEmpty()) return null

    val book = all().toMutableList()

    val i = book.indexOfFirst { it.origin == o }

    val e = if (i >= 0) book[i].copy(login = login, authToken = authToken) else Entry(nameOf(o), o, login, authToken)

    // A new origin is inserted at the front, so save() truncates from the tail once there are more
    // than MAX entries.
    if (i >= 0) book[i] = e else book.add(0, e)

    save(book)

    return e
  }

  // отозван в последнем replace? если origin не нормализуется, сверяется сырой
  fun wasOut(origin: String): Boolean {
    // A set of bare origins only ever holds normalized values, so a raw string matches only if it
    // already equals its normalized form.
    val o = Space.normalize(origin)

    return (o ?: origin) in lastOut
  }
}
