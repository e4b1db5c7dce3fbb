// Stand-in for Huawei Mobile Services (com.huawei.hms:base): tells whether HMS Core is on the
// device.
package com.huawei.hms.api

import android.content.Context
import android.content.pm.PackageManager

class HuaweiApiAvailability private constructor() {

    /** SUCCESS when the HMS Core package is installed, SERVICE_MISSING otherwise. */
    fun isHuaweiMobileServicesAvailable(ctx: Context): Int = try {
        ctx.packageManager.getPackageInfo(HMS_CORE, 0)
        ConnectionResult.SUCCESS
    } catch (_: PackageManager.NameNotFoundException) {
        ConnectionResult.SERVICE_MISSING
    }

    companion object {
        /** Package name of HMS Core. */
        private const val HMS_CORE = "com.huawei.hwid"
        private val instance = HuaweiApiAvailability()

        @JvmStatic
        fun getInstance(): HuaweiApiAvailability = instance
    }
}
