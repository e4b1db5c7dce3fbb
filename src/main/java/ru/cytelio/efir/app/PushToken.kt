/*
 * Gets a push token from HMS when Google services are missing or disabled and HMS is available,
 * and from Firebase Messaging otherwise. The token reaches the callback or the callback gets null;
 * HMS tokens carry a prefix so the provider can be told apart.
 */
package ru.cytelio.efir.app

import android.content.Context
import callbacks.ResultCallback
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

object PushToken {
    fun get(ctx: Context, cb: (String?) -> Unit) {
        val app = ctx.applicationContext
        // An empty HMS token is reported as null; otherwise "hms:" is put in front of it.
        if (useHms(app)) HmsPush.token(app) { t -> cb(if (t.isNullOrEmpty()) null else HMS_PREFIX + t) }
        else {
            try {
                // CallbackAdapter is a raw OnCompleteListener; it takes the token task of any type.
                @Suppress("UNCHECKED_CAST")
                FirebaseMessaging.getInstance().token.addOnCompleteListener(CallbackAdapter(ResultCallback(cb)) as OnCompleteListener<String>)
            } catch (e: Exception) {
                NatLog.now("push_token_fail", TinodeLink.errDesc(e))
                cb(null)
            }
        }
    }

    /** The FCM token task is done: its token, or null when it failed. */
    @JvmStatic
    fun onTokenTask(cb: (String?) -> Unit, task: Task<*>) {
        // Also gives null when the task succeeded with a null result.
        cb(if (task.isSuccessful) task.result as String? else null)
    }

    /**
     * Google services win whenever their package is installed and enabled, even if HMS is there
     * too.
     */
    fun useHms(ctx: Context): Boolean = !gmsPresent(ctx) && HmsPush.available(ctx)

    fun provider(ctx: Context): String = if (useHms(ctx)) "hms" else "fcm"

    const val HMS_PREFIX = "hms:"

    /**
     * A package that is not installed throws, and that counts as not enabled.
     */
    private fun enabledPackage(ctx: Context, pkg: String): Boolean = try {
        ctx.packageManager.getApplicationInfo(pkg, 0).enabled
    } catch (_: Exception) { false }

    fun gmsPresent(ctx: Context): Boolean = enabledPackage(ctx, "com.google.android.gms")
}
