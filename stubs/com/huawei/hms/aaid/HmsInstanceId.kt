// Stand-in for Huawei Mobile Services push (com.huawei.hms:push): gets and deletes the device's
// HMS push token. A token is made once per install and kept on the device until it is deleted.
package com.huawei.hms.aaid

import android.content.Context
import java.util.UUID

class HmsInstanceId private constructor(private val ctx: Context) {

    private val prefs get() = ctx.getSharedPreferences("com.huawei.hms.aaid", Context.MODE_PRIVATE)

    /** Blocks until the token for [appId] and [scope] is known. */
    @Synchronized
    fun getToken(appId: String, scope: String): String? =
        prefs.getString("$appId/$scope", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("$appId/$scope", it).commit()
        }

    /** Blocks until the token for [appId] and [scope] is deleted. */
    @Synchronized
    fun deleteToken(appId: String, scope: String) {
        prefs.edit().remove("$appId/$scope").commit()
    }

    companion object {
        @JvmStatic
        fun getInstance(ctx: Context): HmsInstanceId = HmsInstanceId(ctx.applicationContext)
    }
}
