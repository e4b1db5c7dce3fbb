/*
 * Fetches attachment links from a trusted host and passes them to other apps. Opening and sharing
 * both go through fetchThen, which checks the URL, copies the response on a background thread into
 * cacheDir/open under a cleaned name with a size cap, and then runs the callback on the UI thread.
 * That callback wraps the file in a FileProvider content URI and starts a chooser. Saving skips
 * the local copy and hands the URL to the system DownloadManager. Failures are logged through
 * EventLog and shown as a toast.
 */
package ru.cytelio.efir.app

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

object FileOpener {
    /**
     * 70 × 1024 × 1024 = 73,400,320 bytes.
     */
    private const val MAX_BYTES = 70L * 1024 * 1024   // потолок размера скачиваемого файла

    /**
     * Goes through runOnUiThread, so background threads such as the one in fetchThen can call it.
     */
    internal fun toast(a: Activity, msg: String) { a.runOnUiThread { Toast.makeText(a, msg, Toast.LENGTH_SHORT).show() } }

    /** Только https-адрес доверенного хоста с путём скачивания вложений. */
    private fun trusted(url: String): Boolean = try {
        val uu = android.net.Uri.parse(url)
        uu.scheme == "https" && Space.isTrusted("https://" + (uu.host ?: "")) &&
            (uu.path ?: "").startsWith("/v0/file/t/")
    } catch (_: Exception) { false }

    /**
     * Скачивает вложение в фоне в cacheDir/open и передаёт файл в then на UI-потоке.
     * При ошибке — событие в лог и toast.
     */
    private fun fetchThen(a: Activity, url: String, name: String, then: (File) -> Unit) {
        // A rejected URL returns silently, with no toast and no log entry.
        if (!trusted(url)) return
        toast(a, "Открываем…")
        thread {
            try {
                // файлы старше суток из cacheDir/open удаляем
                val dir = File(a.cacheDir, "open").apply { mkdirs() }
                // Before each fetch, entries last modified more than 86,400,000 ms (24 h) ago are
                // removed, and the result of delete is ignored.
                dir.listFiles()?.forEach { if (System.currentTimeMillis() - it.lastModified() > 24 * 3600_000L) it.delete() }
                // A later fetch with the same cleaned name overwrites the earlier copy.
                val out = File(dir, safeName(name))
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000; readTimeout = 30000
                }
                try {
                    // Any code other than 200 throws "http_<code>", which the outer catch logs and
                    // reports.
                    if (conn.responseCode != 200) throw Exception("http_${conn.responseCode}")
                    var total = 0L
                    conn.inputStream.use { inp -> out.outputStream().use { o ->
                        val buf = ByteArray(65536); var n: Int
                        while (inp.read(buf).also { n = it } >= 0) {
                            // The check runs before the chunk is written, so at most MAX_BYTES
                            // bytes reach the file.
                            total += n; if (total > MAX_BYTES) throw Exception("too_big")
                            o.write(buf, 0, n)
                        }
                    } }
                } finally { conn.disconnect() }
                // The size is logged in whole kilobytes, rounded down.
                EventLog.log("att_open_native", mapOf("ok" to true, "kb" to out.length() / 1024))
                a.runOnUiThread { then(out) }
            } catch (e: Exception) {
                // The error text is cut to 40 characters and falls back to the exception class
                // name.
                EventLog.log("att_open_native", mapOf("ok" to false, "err" to (e.message ?: e.javaClass.simpleName).take(40)))
                toast(a, "Не удалось открыть файл — проверьте интернет")
            }
        }
    }

    /** MIME для открытия/шаринга: если конкретный не задан — угадываем по расширению. */
    internal fun mimeOf(mime: String, name: String): String {
        if (!mime.isBlank() && mime != "application/octet-stream") return mime
        // For example, "Report.PDF" gives "pdf". A name without a dot gives "", and an unknown
        // extension ends in application/octet-stream.
        val ext = name.substringAfterLast('.', "").lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
    }

    internal fun safeName(name: String): String {
        val n = if (name.isBlank()) "file" else name
        // Slashes, backslashes, the characters : * ? " < > | and control characters become "_",
        // and the result is cut to 120 characters. For example, "a/b:c.txt" becomes "a_b_c.txt".
        return n.replace(Regex("[/\\\\:*?\"<>|\\u0000-\\u001f]"), "_").take(120)
    }

    fun openUrl(a: Activity, url: String, name: String, mime: String) = fetchThen(a, url, name) { file ->
        val m = mimeOf(mime, file.name)
        // The authority is the package name plus ".files".
        val u = FileProvider.getUriForFile(a, a.packageName + ".files", file)
        val open = Intent(Intent.ACTION_VIEW).setDataAndType(u, m).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The read grant is added to the chooser intent too, so the app the user picks can read
        // the content URI.
        try { a.startActivity(Intent.createChooser(open, "Открыть в…").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) }
        catch (_: android.content.ActivityNotFoundException) {
            toast(a, "Нет приложения для этого файла — сохраните его в «Загрузки»")
        }
    }

    /** Сохранение в «Загрузки» через системный DownloadManager с уведомлением. */
    fun downloadUrl(a: Activity, url: String, name: String, mime: String) {
        // The same host and path check as fetchThen applies, and a failed check returns silently.
        if (!trusted(url)) return
        val fileName = safeName(name)
        try {
            val req = DownloadManager.Request(Uri.parse(url))
                .setTitle(fileName)
                .setMimeType(mimeOf(mime, fileName))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            (a.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
            EventLog.log("att_download_native", mapOf("ok" to true))
        } catch (e: Exception) {
            EventLog.log("att_download_native", mapOf("ok" to false, "err" to e.javaClass.simpleName))
            toast(a, "Не удалось начать загрузку")
        }
    }

    fun shareUrl(a: Activity, url: String, name: String, mime: String) = fetchThen(a, url, name) { file ->
        val u = FileProvider.getUriForFile(a, a.packageName + ".files", file)
        val send = Intent(Intent.ACTION_SEND).setType(mimeOf(mime, file.name))
            .putExtra(Intent.EXTRA_STREAM, u).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Any failure to start the chooser ends in a toast.
        try { a.startActivity(Intent.createChooser(send, "Поделиться")) } catch (e: Exception) { toast(a, "Не удалось поделиться") }
    }
}
