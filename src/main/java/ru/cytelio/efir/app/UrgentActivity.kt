package ru.cytelio.efir.app

import android.app.Activity
import android.content.Context
import android.content.Intent

/** Full-screen urgent message: sender, group, text and attempt with its answer buttons. */
class UrgentActivity : Activity() {
    companion object {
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
        fun closeFor(space: String, id: String): Unit = TODO("[urgent]")
    }
}
