package ru.cytelio.efir.app

import android.app.Activity

/** Проверка новой версии приложения на сервере. */
object UpdateManager {
    /** manual — нажата «проверить обновления»: тогда сообщаем и «обновлений нет». */
    fun check(activity: Activity, manual: Boolean) { TODO("[main-screen]") }
}
