// Stand-in for Huawei Mobile Services push (com.huawei.hms:push): gets and deletes the device's
// HMS push token.
package com.huawei.hms.aaid

import android.content.Context

class HmsInstanceId private constructor(private val ctx: Context) {

    /** Blocks until the token for [appId] and [scope] is known. */
    fun getToken(appId: String, scope: String): String? = TODO("[push]")

    /** Blocks until the token for [appId] and [scope] is deleted. */
    fun deleteToken(appId: String, scope: String): Unit = TODO("[push]")

    companion object {
        @JvmStatic
        fun getInstance(ctx: Context): HmsInstanceId = HmsInstanceId(ctx.applicationContext)
    }
}
