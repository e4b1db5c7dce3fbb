package ru.cytelio.efir.app

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging

object PushToken {
    fun get(ctx: Context, cb: (String?) -> Unit) {
        val app = ctx.applicationContext
        // An HMS token gets the "hms:" prefix so it can be told apart from an FCM token. An empty
        // token is reported as null.
        if (useHms(app)) HmsPush.token(app) { t -> cb(if (t.isNullOrEmpty()) null else HMS_PREFIX + t) }
        else {
            try {
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    cb(if (task.isSuccessful) task.result else null)
                }
            } catch (e: Exception) {
                NatLog.now("push_token_fail", TinodeLink.errDesc(e))
                cb(null)
            }
        }
    }

    /**
     * HMS is used only when the GMS package is missing or disabled and HMS is available.
     */
    fun useHms(ctx: Context): Boolean = !gmsPresent(ctx) && HmsPush.available(ctx)

    fun provider(ctx: Context): String = if (useHms(ctx)) "hms" else "fcm"

    const val HMS_PREFIX = "hms:"

    /**
     * A package that is not installed counts as disabled.
     */
    private fun enabledPackage(ctx: Context, pkg: String): Boolean = try {
        ctx.packageManager.getApplicationInfo(pkg, 0).enabled
    } catch (_: Exception) { false }

    fun gmsPresent(ctx: Context): Boolean = enabledPackage(ctx, "com.google.android.gms")
}
