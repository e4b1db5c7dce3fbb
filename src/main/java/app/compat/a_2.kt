package app.compat

import android.os.ext.SdkExtensions
import androidx.annotation.RequiresApi

/** SDK extension version lookup; [a] is the shared instance VersionCompat calls. */
class a_2 private constructor() {
    /** The extension version of [level] on this device. */
    @RequiresApi(30)
    fun a(level: Int): Int = SdkExtensions.getExtensionVersion(level)

    companion object {
        val a = a_2()
    }
}
