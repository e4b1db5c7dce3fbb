/*
 * Thin static wrappers around the Android notification channel API: factories build channels with
 * fixed ids, names and importance levels, small setters adjust a channel, and getters look a
 * channel up by id in a NotificationManager. Nothing here registers a channel; callers build one,
 * apply setters, then pass it to the manager themselves. The ids are the only link between the
 * factories and the getters, so an id changed in one place must change in the other.
 */
package ru.cytelio.efir.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** Notification channel and foreground service helpers. */
public abstract class NotificationChannels {
    /**
     * Returns null when no channel with this id has been registered yet.
     */
    public static NotificationChannel getPttChannel(NotificationManager nm) {
        return nm.getNotificationChannel("azm_ptt");
    }

    /**
     * Needs API level 26 or later, as does startForegroundService below.
     */
    public static PendingIntent getForegroundServicePendingIntent(Context context, Intent intent) {
        return PendingIntent.getForegroundService(context, 38773, intent, 201326592);
    }

    public static NotificationChannel getPttWakeChannel(NotificationManager nm) {
        return nm.getNotificationChannel("azm_ptt_wake");
    }

    /**
     * Once started this way, the service must call startForeground promptly or the system stops
     * the app.
     */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static NotificationChannel newPttChannel() {
        return new NotificationChannel("azm_ptt", "Рация", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void setPttWakeDescription(NotificationChannel ch) {
        ch.setDescription("Если система не дала рации включиться самой — «нажмите, чтобы слушать»");
    }

    public static NotificationChannel newPttWakeChannel() {
        return new NotificationChannel("azm_ptt_wake", "Рация: в канале говорят", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void enableLights(NotificationChannel ch) {
        ch.enableLights(true);
    }

    /**
     * Its id differs from the one deleteOngoingCallChannel removes, so deleting that channel
     * leaves this one in place.
     */
    public static NotificationChannel newOngoingCallChannel() {
        return new NotificationChannel("azm_ongoing_call_v2", "Текущий звонок", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void setSecondLineDescription(NotificationChannel ch) {
        ch.setDescription("Звонок во время другого разговора — без рингтона");
    }

    public static NotificationChannel newSecondLineChannel() {
        return new NotificationChannel("azm_second_line", "Вторая линия", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void setPttDescription(NotificationChannel ch) {
        ch.setDescription("Шторка «На связи» — пока вы в канале рации");
    }

    public static NotificationChannel newUpdateChannel() {
        return new NotificationChannel("azm_update", "Обновления", NotificationManager.IMPORTANCE_LOW);
    }

    public static void hideBadge(NotificationChannel ch) {
        ch.setShowBadge(false);
    }

    public static void deleteOngoingCallChannel(NotificationManager nm) {
        nm.deleteNotificationChannel("azm_ongoing_call");
    }

    public static NotificationChannel newBigGroupsChannel() {
        return new NotificationChannel("azm_big_groups", "Большие группы", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel getSecondLineChannel(NotificationManager nm) {
        return nm.getNotificationChannel("azm_second_line");
    }

    public static NotificationChannel newSpaceMutedChannel() {
        return new NotificationChannel("azm_space_muted", "Компании без звука", NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * The colour is used only when lights are enabled on the channel, as enableLights does.
     */
    public static void setLightColor(NotificationChannel ch) {
        ch.setLightColor(-1750963);
    }

    /**
     * High importance lets this channel's notifications appear as heads-up alerts.
     */
    public static NotificationChannel newUrgentChannel() {
        return new NotificationChannel("azm_urgent", "Срочные сообщения", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel getUrgentChannel(NotificationManager nm) {
        return nm.getNotificationChannel("azm_urgent");
    }

    public static void setRingDescription(NotificationChannel ch) {
        ch.setDescription("Звонит, пока не нажмёте «Увидел». Здесь можно сменить мелодию и разрешить пробивать «Не беспокоить»");
    }
}
