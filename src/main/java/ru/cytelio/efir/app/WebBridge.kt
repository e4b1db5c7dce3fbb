package ru.cytelio.efir.app

import android.content.Intent
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.view.WindowCompat
import kotlin.concurrent.thread

/** Мост WebView: методы, вызываемые из JS.
 *
 *  Методы аннотированы [@JavascriptInterface] и вызываются не на UI-потоке,
 *  поэтому работа с UI (Intent/window flags/View) обёрнута в `activity.runOnUiThread { ... }`.
 *  Методы, возвращающие значения в JS, остаются синхронными. */
internal class WebBridge(private val activity: MainActivity) {
    @JavascriptInterface
    fun isNative(): Boolean = true

    /** Web передаёт JSON для home; сохранение идёт в фоновом потоке. */
    @JavascriptInterface
    fun setHome(json: String) {
        val ctx = activity.applicationContext
        thread { setHomeBlock(ctx, json) }
    }

    @JavascriptInterface
    fun setLogin(login: String) {
        activity.currentLogin = login; EventLog.setLogin(login)
        activity.prefs().edit().putString("login", login).apply()
        activity.registerFcmToken()
    }

    /** Web сообщает логин и токен; передаём вместе с origin вкладки, записавшей auth. */
    @JavascriptInterface
    fun setAuth(login: String, authToken: String) {
        activity.onWebAuth(login, authToken, activity.mainFrameOrigin)
    }

    /** Web передаёт список спейсов вместе с origin вкладки. */
    @JavascriptInterface
    fun setSpaces(json: String) {
        activity.onWebSpaces(json, activity.mainFrameOrigin)
    }

    @JavascriptInterface
    fun unregister() {
        activity.currentLogin = ""
        activity.currentAuthToken = ""
        activity.prefs().edit().remove("login").remove("authToken").apply()
        // В Hub — все подключённые спейсы, в спейсе — только он сам.
        val targets: List<String> = if (activity.pageIsHub) {
            Spaces.clear().map { it.origin }
        } else {
            val origin = activity.mainFrameOrigin.ifEmpty { Space.origin() }
            listOfNotNull(Spaces.remove(origin)?.origin)
        }
        // Hub тоже снимаем с регистрации; distinct убирает дубль его origin'а.
        val unregTargets = (targets + Space.origin()).distinct()
        PushToken.get(activity) { token ->
            if (token.isNullOrEmpty()) return@get
            FcmTokenSync.unregisterFrom(token, unregTargets)
        }
        HomeBridge.clear(activity.applicationContext)
        MessageNotifier.clearAll(activity.applicationContext)
        // Останавливаем PTT-сервис.
        try {
            activity.startService(
                android.content.Intent(activity, PttService::class.java)
                    .setAction("ru.cytelio.efir.app.PTT_STOP")
            )
        } catch (_: Exception) {}
        // Фоновый PTT: текущий канал или сохранённый; отключаем, если его спейс разлогинен.
        val chan = PttBg.chan ?: PttBg.saved(activity)
        if (chan != null && Space.normalize(chan.origin) in unregTargets) {
            PttBg.disable(activity, "logout")
        }
    }

    /** Web: отдать pending share и сразу сбросить (одноразово). */
    @JavascriptInterface
    fun getPendingShare(): String {
        val share = activity.pendingShare ?: return ""
        activity.pendingShare = null
        return share.toString()
    }

    @JavascriptInterface
    fun setStatusBarStyle(isLightBackground: Boolean) {
        // Светлое оформление и статус-бара, и панели навигации.
        activity.runOnUiThread {
            val controller = WindowCompat.getInsetsController(activity.window, activity.web)!!
            controller.isAppearanceLightStatusBars = isLightBackground
            controller.isAppearanceLightNavigationBars = isLightBackground
        }
    }

    @JavascriptInterface
    fun setSwipeZone(on: Boolean) {
        activity.runOnUiThread { activity.applySwipeZone(on) }
    }

    /** Фоновый PTT: web шлёт события PTT-логики сюда, они передаются в PttService. */
    @JavascriptInterface
    fun pttEvent(name: String, json: String) {
        activity.runOnUiThread { PttService.onWebEvent(activity, name, json) }
    }

    /** Эфир → открыть настройки полноэкранных уведомлений. */
    @JavascriptInterface
    fun openFullScreenSettings() {
        activity.runOnUiThread { activity.openFullScreenIntentSettings() }
    }

    /** Эфир → разрешена ли полноэкранность. */
    @JavascriptInterface
    fun canFullScreen(): Boolean = activity.fullScreenAllowed()

    /** Нажали «проверить обновления» → ручная проверка. */
    @JavascriptInterface
    fun checkUpdate() {
        UpdateManager.check(activity, true)
    }

    /** Контакты в JSON; набор зависит от того, доверенный ли origin вкладки. */
    @JavascriptInterface
    fun getContacts(): String {
        val inEfir = Space.isTrusted(activity.mainFrameOrigin)
        return activity.contactsFor(inEfir, true)
    }

    @JavascriptInterface
    fun clearNotifications(topic: String) {
        MyFirebaseMessagingService.clearForTopic(activity, topic)
    }

    @JavascriptInterface
    fun clearNotificationsIn(topic: String, space: String) {
        PushDispatcher.clearForTopic(activity, topic, space = space)
    }

    /** Android-системное «Поделиться» (ACTION_SEND chooser) с произвольным текстом. */
    @JavascriptInterface
    fun shareText(text: String, title: String) {
        val safe = text.take(2000)
        if (safe.isBlank()) return
        activity.runOnUiThread {
            val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, safe)
            if (!title.isBlank()) {
                intent.putExtra(Intent.EXTRA_SUBJECT, title.take(200))
            }
            try {
                activity.startActivity(Intent.createChooser(intent, "Отправить"))
            } catch (_: Exception) {
                Toast.makeText(activity, "Не нашлось приложения, чтобы отправить", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Открыть URL во внешнем приложении. */
    @JavascriptInterface
    fun openUrl(url: String, name: String, mime: String) {
        FileOpener.openUrl(activity, url, name, mime)
    }

    /** Скачать URL в Downloads. */
    @JavascriptInterface
    fun downloadUrl(url: String, name: String, mime: String) {
        FileOpener.downloadUrl(activity, url, name, mime)
    }

    /** Расшарить URL/файл через системный chooser. */
    @JavascriptInterface
    fun shareUrl(url: String, name: String, mime: String) {
        FileOpener.shareUrl(activity, url, name, mime)
    }

    /** QR: результат сканирования возвращается синхронно. */
    @JavascriptInterface
    fun takeQr(): String = activity.takeQr()

    @JavascriptInterface
    fun saveFile(base64: String, filename: String, mime: String) {
        activity.saveToDownloads(base64, filename, mime)
    }

    /** Звонок стартовал в Эфире → foreground-сервис и экран не гаснет. */
    @JavascriptInterface
    fun callStarted(audioOnly: Boolean) {
        activity.callActive = true
        activity.callAudioOnly = audioOnly
        MainActivity.setWebCallActive(true)
        OngoingCallService.start(activity, audioOnly)
        activity.runOnUiThread { activity.web.keepScreenOn = true }
    }

    /** Звонок завершён → убираем foreground-сервис и снимаем показ поверх блокировки. */
    @JavascriptInterface
    fun callEnded() {
        activity.callActive = false
        MainActivity.setWebCallActive(false)
        OngoingCallService.stop(activity)
        activity.runOnUiThread {
            activity.showOverLockscreen(false)
            activity.web.keepScreenOn = false
            activity.resetAudioRouting()
        }
    }

    @JavascriptInterface
    fun startCall(topic: String, audioOnly: Boolean, name: String) {
        activity.runOnUiThread { CallController.startOutgoing(activity, topic, audioOnly, name) }
    }

    /** Свернуть приложение (задачу) в фон. */
    @JavascriptInterface
    fun moveToBack() {
        activity.runOnUiThread { activity.moveTaskToBack(true) }
    }

    /** Открыть системные настройки приложения. */
    @JavascriptInterface
    fun openAppSettings() {
        activity.runOnUiThread { activity.openAppDetails() }
    }

    /** Тактильный отклик через View.performHapticFeedback:
     *  - "long"/"ptt": LONG_PRESS.
     *  - "send": CONFIRM на 30+, иначе VIRTUAL_KEY.
     *  - "tick": CLOCK_TICK.
     *  - иначе: KEYBOARD_TAP. */
    @JavascriptInterface
    fun haptic(kind: String?) {
        val fx = when (kind) {
            "long" -> HapticFeedbackConstants.LONG_PRESS
            "send" -> if (Build.VERSION.SDK_INT >= 30)
                HapticFeedbackConstants.CONFIRM
            else HapticFeedbackConstants.VIRTUAL_KEY
            "ptt" -> HapticFeedbackConstants.LONG_PRESS
            "tick" -> HapticFeedbackConstants.CLOCK_TICK
            else -> HapticFeedbackConstants.KEYBOARD_TAP
        }
        activity.runOnUiThread {
            try {
                activity.web.performHapticFeedback(fx)
            } catch (_: Exception) {}
        }
    }

    /** Динамик: переключает маршрут звука на громкую связь и обратно. */
    @JavascriptInterface
    fun setSpeaker(on: Boolean) {
        activity.runOnUiThread { activity.routeSpeaker(on) }
    }

    /** Web запрашивает inset'ы — заново отправляем их странице. */
    @JavascriptInterface
    fun requestInsets() {
        activity.runOnUiThread { activity.pushInsets() }
    }

    /** Открыть настройки автозапуска (MIUI). */
    @JavascriptInterface
    fun openAutostartSettings() {
        activity.openMiuiAutostart()
    }

    @JavascriptInterface
    fun openBatterySettings() {
        activity.openBatteryOptimizationSettings()
    }

    @JavascriptInterface
    fun setSecure(on: Boolean) {
        activity.prefs().edit().putBoolean("secure", on).apply()
        activity.runOnUiThread {
            if (on) {
                activity.window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }

    /** Открыть настройки канала уведомлений ("calls", "urgent" или сообщения);
     *  до Android 8 — общие настройки уведомлений приложения. */
    @JavascriptInterface
    fun openNotifSettings(which: String) {
        activity.runOnUiThread {
            try {
                val channelId = when (which) {
                    "calls" -> "azm_calls_v2"
                    "urgent" -> {
                        UrgentAlert.ensureChannels(activity)
                        "azm_urgent"
                    }
                    else -> "azm_messages"
                }
                val intent = if (Build.VERSION.SDK_INT >= 26) {
                    Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
                        .putExtra("android.provider.extra.APP_PACKAGE", activity.packageName)
                        .putExtra("android.provider.extra.CHANNEL_ID", channelId)
                } else {
                    Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                        .putExtra("app_package", activity.packageName)
                        .putExtra("app_uid", activity.applicationInfo.uid)
                }
                activity.startActivity(intent)
            } catch (_: Exception) {}
        }
    }

    /** Срочное сообщение просмотрено в web; пустой space — без спейса. */
    @JavascriptInterface
    fun urgentSeen(id: String, space: String) {
        UrgentAlert.seenFromWeb(activity, if (space.isEmpty()) null else space, id)
    }

    @JavascriptInterface
    fun urgentStatus(): String = UrgentAlert.status(activity)
}
