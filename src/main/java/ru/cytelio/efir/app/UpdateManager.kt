package ru.cytelio.efir.app

import android.app.Activity
import android.app.AlertDialog
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/** Проверка новой версии приложения на сервере.
 *
 *  `GET /messenger-api/app/android` текущего спейса даёт `{versionCode, versionName, url}` —
 *  последнюю сборку и адрес её APK (вложение `/v0/file/t/…`); 404 — сборок нет. */
object UpdateManager {
    private const val APK_MIME = "application/vnd.android.package-archive"

    /** manual — нажата «проверить обновления»: тогда сообщаем и «обновлений нет». */
    fun check(activity: Activity, manual: Boolean) {
        // Сборка из магазина обновляется магазином.
        if (!BuildConfig.SELF_UPDATE) return
        val url = Space.api("/app/android")
        thread {
            val latest = try {
                val c = (URL(url).openConnection() as HttpURLConnection).apply { connectTimeout = 8000; readTimeout = 8000 }
                try {
                    when (c.responseCode) {
                        200 -> JSONObject(c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
                        404 -> JSONObject()
                        else -> throw Exception("http_${c.responseCode}")
                    }
                } finally { c.disconnect() }
            } catch (e: Exception) {
                NatLog.log("nat_update_fail", TinodeLink.errDesc(e))
                if (manual) FileOpener.toast(activity, "Не удалось проверить обновления")
                return@thread
            }
            val code = latest.optInt("versionCode")
            NatLog.log("nat_update_check", "have=${BuildConfig.VERSION_CODE} latest=$code manual=$manual")
            activity.runOnUiThread {
                if (activity.isFinishing) return@runOnUiThread
                if (code > BuildConfig.VERSION_CODE && latest.optString("url").isNotEmpty()) offer(activity, latest)
                else if (manual) Toast.makeText(activity, "У вас последняя версия Эфира", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Предложить скачать новую версию: APK уходит в «Загрузки» через DownloadManager. */
    private fun offer(activity: Activity, latest: JSONObject) {
        val name = latest.optString("versionName").ifEmpty { latest.optInt("versionCode").toString() }
        AlertDialog.Builder(activity)
            .setTitle("Доступна новая версия Эфира")
            .setMessage("Версия $name (у вас ${BuildConfig.VERSION_NAME}). Скачать?")
            .setPositiveButton("Скачать") { _, _ ->
                FileOpener.downloadUrl(activity, latest.optString("url"), "efir-$name.apk", APK_MIME)
            }
            .setNegativeButton("Позже", null)
            .show()
    }
}
