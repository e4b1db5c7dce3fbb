package ru.cytelio.efir.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** Виджет рабочего стола (layout/widget_efir): заголовок, непрочитанные и до четырёх строк из блока home. */
class HomeWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        TODO("[main-screen]")
    }
}
