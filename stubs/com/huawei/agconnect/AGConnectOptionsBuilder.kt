// Stand-in for Huawei AppGallery Connect core (com.huawei.agconnect:agconnect-core): builds the
// app's AppGallery Connect options.
package com.huawei.agconnect

import android.content.Context

class AGConnectOptionsBuilder {
    fun build(ctx: Context): AGConnectOptions = AGConnectOptions(ctx.applicationContext)
}
