package ru.cytelio.efir.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** Full-screen urgent message: sender, group, text and attempt with its answer buttons. */
class UrgentActivity : Activity() {
    private var item: UrgentAlert.Item? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        show(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        show(intent)
    }

    /** Shows the intent's item; the shade's «Перезвонить» comes here with op=callback and goes on to the chat. */
    private fun show(i: Intent) {
        val u = UrgentAlert.Item.fromJson(i.getStringExtra("item")) ?: run { finish(); return }
        if (i.getStringExtra("op") == "callback") { callback(u, "shade"); return }
        item = u; shown = this
        val pad = (24 * resources.displayMetrics.density).toInt()
        fun text(s: String, sp: Float) = TextView(this).apply {
            text = s; textSize = sp; setTextColor(Color.WHITE); gravity = Gravity.CENTER; setPadding(0, pad / 4, 0, pad / 4)
        }
        fun button(title: String, op: String) = Button(this).apply {
            text = title
            setOnClickListener { _ -> if (op == "callback") callback(u, "screen") else UrgentAlert.ack(this@UrgentActivity, u, op, "screen") }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(0xFFE5484D.toInt())
            setPadding(pad, pad, pad, pad)
            addView(text("🔴 " + u.sender, 26f))
            if (u.gname.isNotEmpty()) addView(text(u.gname, 18f))
            addView(text(u.text.ifBlank { "Срочное сообщение" }, 20f))
            if (u.attempts > 1) addView(text("${u.attempt}-й раз из ${u.attempts}", 14f))
            addView(button("Увидел", "seen"))
            if (u.later) addView(button("Через 15 мин", "later"))
            addView(button("Перезвонить", "callback"))
        })
    }

    /** «Перезвонить»: the alert is acked as seen, and MainActivity opens the chat with its sender (or its own chat). */
    private fun callback(u: UrgentAlert.Item, src: String) {
        UrgentAlert.ack(this, u, "callback", src)
        startActivity(Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_topic", u.from.ifEmpty { u.topic })
            if (u.space.isNotEmpty()) putExtra("open_space", u.space)
        })
        finish()
    }

    override fun onDestroy() {
        if (shown === this) shown = null
        super.onDestroy()
    }

    companion object {
        @Volatile private var shown: UrgentActivity? = null

        /** Opens the screen for [item]. */
        fun open(ctx: Context, item: UrgentAlert.Item) {
            ctx.startActivity(intent(ctx, item))
        }

        /** The screen's intent; the item travels as its JSON, like in the notification's actions. */
        fun intent(ctx: Context, item: UrgentAlert.Item): Intent =
            Intent(ctx, UrgentActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("item", item.toJson())

        /** Closes the screen if it shows the alert [id] of [space]. */
        fun closeFor(space: String, id: String) {
            val a = shown ?: return
            a.runOnUiThread { a.item?.let { if (it.space == space && it.id == id) a.finish() } }
        }
    }
}
