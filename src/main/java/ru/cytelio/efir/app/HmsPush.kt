package ru.cytelio.efir.app

import android.content.Context
import com.huawei.agconnect.AGConnectOptionsBuilder
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.api.ConnectionResult
import com.huawei.hms.api.HuaweiApiAvailability
import kotlin.concurrent.thread

/**
 * HMS (Huawei Mobile Services) push: проверка доступности, получение и удаление токена.
 */
object HmsPush {

    /** Флаг: сборка поддерживает HMS Push. */
    const val SUPPORTED: Boolean = true

    /** Доступны ли HMS на устройстве. */
    fun available(ctx: Context): Boolean =
        try { HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(ctx) == ConnectionResult.SUCCESS }
        catch (_: Throwable) { false }

    /**
     * Gives an empty string when the config has no client/app_id.
     */
    internal fun appId(ctx: Context): String =
        AGConnectOptionsBuilder().build(ctx).getString("client/app_id") ?: ""

    /** Получает HMS-токен в фоне и отдаёт его в cb (null при ошибке). */
    fun token(ctx: Context, cb: (String?) -> Unit) {
        // getToken blocks, so it runs on its own thread. cb is called on that thread, not the UI
        // thread.
        thread(name = "hms-token") {
            val t = try {
                HmsInstanceId.getInstance(ctx).getToken(appId(ctx), "HCM")
            } catch (e: Exception) {
                NatLog.now("hms_token_fail", TinodeLink.errDesc(e))
                null
            }
            // An empty token is only logged as "empty". cb still gets it unchanged, not as null.
            NatLog.now("hms_token", if (t.isNullOrEmpty()) "empty" else "ok")
            cb(t)
        }
    }

    /** Удаляет HMS-токен в фоне; ошибки игнорируются. */
    fun deleteToken(ctx: Context) {
        // deleteToken blocks as well, so it also runs off the caller's thread.
        thread(name = "hms-token-del") {
            try { HmsInstanceId.getInstance(ctx).deleteToken(appId(ctx), "HCM") } catch (_: Exception) {}
        }
    }
}
