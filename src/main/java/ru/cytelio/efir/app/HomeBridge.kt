package ru.cytelio.efir.app

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context

/** Блок home со страницы: хранится и показывается виджетом [HomeWidget] на рабочем столе. */
object HomeBridge {
    private const val KEY = "home_block"

    /** Сохранённый блок home (JSON страницы) или пусто. */
    fun block(ctx: Context): String = prefs(ctx).getString(KEY, "").orEmpty()

    internal fun save(ctx: Context, json: String) {
        prefs(ctx).edit().putString(KEY, json).apply()
        refresh(ctx)
    }

    /** Выход из аккаунта: блок и виджет пустеют. */
    fun clear(ctx: Context) {
        prefs(ctx).edit().remove(KEY).apply()
        refresh(ctx)
    }

    /** Перерисовать все виджеты по сохранённому блоку. */
    private fun refresh(ctx: Context) {
        val wm = AppWidgetManager.getInstance(ctx) ?: return
        val ids = wm.getAppWidgetIds(ComponentName(ctx, HomeWidget::class.java))
        if (ids.isNotEmpty()) HomeWidget().onUpdate(ctx, wm, ids)
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("efir", Context.MODE_PRIVATE)
}

/** Web передал JSON для home (WebBridge.setHome, фоновый поток): сохранить и обновить виджет. */
fun setHomeBlock(ctx: Context, json: String) { HomeBridge.save(ctx, json) }
