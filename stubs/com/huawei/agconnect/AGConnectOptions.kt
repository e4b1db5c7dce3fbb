// Stand-in for Huawei AppGallery Connect core (com.huawei.agconnect:agconnect-core): the app's
// AppGallery Connect options, read by path from the agconnect-services.json the app ships in its
// assets.
package com.huawei.agconnect

import android.content.Context
import org.json.JSONObject

class AGConnectOptions internal constructor(private val ctx: Context) {
    /** The option under [path] (e.g. "client/app_id"), or null. */
    fun getString(path: String): String? {
        var o: JSONObject = try {
            JSONObject(ctx.assets.open("agconnect-services.json").use { it.readBytes().toString(Charsets.UTF_8) })
        } catch (_: Exception) { return null }
        val keys = path.split('/')
        for (k in keys.dropLast(1)) o = o.optJSONObject(k) ?: return null
        return if (o.has(keys.last())) o.get(keys.last()).toString() else null
    }
}
