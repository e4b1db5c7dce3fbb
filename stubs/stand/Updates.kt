// Stand-in for the Efir server's app release: the newest Android build, which the app's update
// check reads from GET /messenger-api/app/android ({versionCode, versionName, url}; 404 while none
// is published). Releases are published through /stand/app, as the build server would.
package stand

import org.json.JSONObject

class Updates(api: Api) {
    @Volatile private var latest: JSONObject? = null

    init {
        api.routes["GET /messenger-api/app/android"] = { _, _, _ -> latest?.let { Api.ok(it) } ?: Api.reply(404, "none") }
        // {versionCode, versionName, url}: the APK is a file the server holds (see [Files]).
        api.post("/stand/app") { _, b, _ ->
            if (b.optInt("versionCode") <= 0 || b.optString("url").isEmpty()) return@post Api.reply(400, "release")
            latest = JSONObject().put("versionCode", b.getInt("versionCode"))
                .put("versionName", b.optString("versionName")).put("url", b.getString("url"))
            Api.ok()
        }
    }
}
