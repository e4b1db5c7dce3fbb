// Stand-in for Huawei AppGallery Connect core (com.huawei.agconnect:agconnect-core): the app's
// AppGallery Connect options, read by path.
package com.huawei.agconnect

import android.content.Context

class AGConnectOptions internal constructor(private val ctx: Context) {
    /** The option under [path] (e.g. "client/app_id"), or null. */
    fun getString(path: String): String? = TODO("[push]")
}
