/*
 * Receives notification action broadcasts and passes valid "seen" or "later" taps, with their
 * decoded item, to UrgentAlert.ack with source "shade".
 */
package ru.cytelio.efir.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Обрабатывает действия «seen»/«later» из уведомления в шторке
 *  и передаёт их в UrgentAlert.ack. */
class UrgentActionReceiver : BroadcastReceiver() {

    override fun onReceive(
        ctx: Context,
        intent: Intent
    ) {
        val op = intent.getStringExtra("op") ?: return
        // Any other op, a missing op or an item that fails to parse ends the broadcast with no
        // action.
        if (op != "seen" && op != "later") return
        val item = UrgentAlert.Item.fromJson(intent.getStringExtra("item")) ?: return
        NatLog.now("urg_tap", "op=$op src=shade id=${item.id}")
        // goAsync keeps the broadcast alive until ack calls back, and an exception from finish is
        // ignored.
        val pend = goAsync()
        UrgentAlert.ack(
            ctx, item, op, "shade"
        ) { _ -> try { pend.finish() } catch (e: Exception) {} }
    }

    companion object {

        const val ACTION = "ru.cytelio.efir.app.URGENT_ACT"
    }
}
