// Stand-in for the Efir server's file attachments: the files a chat carries are served by the space
// that holds them at https://<space host>/v0/file/t/<id>/<name>. Uploads come from the page, which
// this stand-in has not, so tests and the start command put files in through /stand/file.
package stand

import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger

class Files(api: Api) {
    private class File(val mime: String, val bytes: ByteArray)

    /** "host path" → file. */
    private val files = HashMap<String, File>()
    private val ids = AtomicInteger()

    init {
        // {name, mime?, dataB64} → {url} of the file in the space the request went to.
        api.post("/stand/file") { s, b, _ ->
            val name = b.optString("name")
            if (name.isEmpty()) return@post Api.reply(400, "name")
            val url = HttpUrl.Builder().scheme("https").host(s.host)
                .addPathSegments("v0/file/t").addPathSegment(ids.incrementAndGet().toString()).addPathSegment(name).build()
            synchronized(files) {
                files["${s.host} ${url.encodedPath}"] = File(b.optString("mime").ifEmpty { "application/octet-stream" },
                    Base64.getDecoder().decode(b.optString("dataB64")))
            }
            api.routes["GET ${url.encodedPath}"] = { sp, _, r -> serve(sp, r.requestUrl?.encodedPath.orEmpty()) }
            Api.ok(JSONObject().put("url", url.toString()))
        }
    }

    private fun serve(s: Space, path: String): MockResponse {
        val f = synchronized(files) { files["${s.host} $path"] } ?: return Api.reply(404, "file")
        return MockResponse().setHeader("Content-Type", f.mime).setBody(Buffer().write(f.bytes))
    }
}
