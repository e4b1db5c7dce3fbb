package platform

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import ru.cytelio.efir.app.CallForegroundService

/**
 * NotificationChannel calls for the incoming-call channels of [CallForegroundService]. Callers run
 * them only on API 26+, where channels exist.
 */
object ChannelSetters {
    /** The call channel whose sound the ringtone plays; null until it is created. */
    fun findChannel(nm: NotificationManager): NotificationChannel? =
        nm.getNotificationChannel(CallForegroundService.CHANNEL_CALL)

    /** Removes the channel of older builds. */
    fun deleteLegacy(nm: NotificationManager) {
        nm.deleteNotificationChannel(CallForegroundService.CHANNEL_CALL_OLD)
    }

    fun newCallChannel(): NotificationChannel =
        NotificationChannel(CallForegroundService.CHANNEL_CALL, "Звонки", NotificationManager.IMPORTANCE_HIGH)

    fun applyCallOptions(ch: NotificationChannel) {
        ch.enableVibration(true)
    }

    /** Both call channels may ring through «не беспокоить». */
    fun applyChannelOptions(ch: NotificationChannel) {
        ch.setBypassDnd(true)
    }

    fun newRingChannel(): NotificationChannel =
        NotificationChannel(CallForegroundService.CHANNEL_RING, "Входящий звонок", NotificationManager.IMPORTANCE_HIGH)

    /** The service plays the ringtone and vibrates itself, so the ring channel stays silent. */
    fun applyRingOptions(ch: NotificationChannel) {
        ch.setSound(null, null)
        ch.enableVibration(false)
    }

    fun applyRingBadge(ch: NotificationChannel) {
        ch.setShowBadge(false)
    }

    /** The caller's name is shown on the lock screen. */
    fun applyRingLockscreen(ch: NotificationChannel) {
        ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }
}
