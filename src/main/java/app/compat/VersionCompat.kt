/*
 * Answers Android version questions from Build.VERSION. The init block runs once, when the object
 * is first used, so it has already run before isCodenameAtLeast executes.
 */
package app.compat

import android.os.Build
import android.os.ext.SdkExtensions
import java.util.Locale

object VersionCompat {
    const val UNSET = 0

    // level lookups on API 30 and later; the results are not kept
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) SdkExtensions.getExtensionVersion(Build.VERSION_CODES.TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) SdkExtensions.getExtensionVersion(1_000_000)
    }

    /**
     * False whenever CODENAME is "REL"; otherwise a case-insensitive lexicographic compare, so
     * CODENAME "Tiramisu" against "s" compares "TIRAMISU" with "S" and returns true.
     */
    @JvmStatic
    fun isCodenameAtLeast(codeName: String): Boolean =
        "REL" != Build.VERSION.CODENAME && Build.VERSION.CODENAME.uppercase(
            Locale.ROOT,
        ).compareTo(codeName.uppercase(Locale.ROOT)) >= 0
}
