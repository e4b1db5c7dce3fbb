package ru.cytelio.efir.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import org.json.JSONObject

/** Виджет рабочего стола (layout/widget_efir): заголовок, непрочитанные и до четырёх строк из блока home.
 *
 *  Блок home страницы: `{title?, unread, chats: [{name, unread, topic?, space?}]}`. Тап по строке
 *  открывает её чат, по заголовку — приложение. */
class HomeWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val home = try { JSONObject(HomeBridge.block(context)) } catch (_: Exception) { JSONObject() }
        val v = RemoteViews(context.packageName, R.layout.widget_efir)
        v.setTextViewText(R.id.w_head, home.optString("title").ifBlank { context.getString(R.string.app_name) })
        v.setOnClickPendingIntent(R.id.w_head, open(context, 0, null))
        count(v, R.id.w_unread, home.optInt("unread"))
        val chats = home.optJSONArray("chats")
        for (i in 0 until ROWS) {
            val c = chats?.optJSONObject(i)
            if (c == null) { v.setViewVisibility(ROW[i], View.GONE); continue }
            v.setViewVisibility(ROW[i], View.VISIBLE)
            v.setTextViewText(NAME[i], c.optString("name"))
            count(v, CNT[i], c.optInt("unread"))
            v.setOnClickPendingIntent(ROW[i], open(context, i + 1, c))
        }
        appWidgetManager.updateAppWidget(appWidgetIds, v)
    }

    /** Число в кружке; ноль не показываем. */
    private fun count(v: RemoteViews, id: Int, n: Int) {
        v.setTextViewText(id, n.toString())
        v.setViewVisibility(id, if (n > 0) View.VISIBLE else View.GONE)
    }

    private fun open(ctx: Context, code: Int, chat: JSONObject?): PendingIntent {
        val i = Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        chat?.optString("topic")?.takeIf { it.isNotEmpty() }?.let { i.putExtra("open_topic", it) }
        chat?.optString("space")?.takeIf { it.isNotEmpty() }?.let { i.putExtra("open_space", it) }
        // Свой request code у каждой строки, иначе FLAG_UPDATE_CURRENT перепишет extras соседей.
        return PendingIntent.getActivity(ctx, WIDGET_RC + code, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private companion object {
        const val ROWS = 4
        const val WIDGET_RC = 7300
        val ROW = intArrayOf(R.id.w_row1, R.id.w_row2, R.id.w_row3, R.id.w_row4)
        val NAME = intArrayOf(R.id.w_name1, R.id.w_name2, R.id.w_name3, R.id.w_name4)
        val CNT = intArrayOf(R.id.w_cnt1, R.id.w_cnt2, R.id.w_cnt3, R.id.w_cnt4)
    }
}
