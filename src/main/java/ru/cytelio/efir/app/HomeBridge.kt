package ru.cytelio.efir.app

import android.content.Context

/** Блок home со страницы: хранится и показывается виджетом [HomeWidget] на рабочем столе. */
object HomeBridge {
    /** Выход из аккаунта: блок и виджет пустеют. */
    fun clear(ctx: Context) { TODO("[main-screen]") }
}

/** Web передал JSON для home (WebBridge.setHome, фоновый поток): сохранить и обновить виджет. */
fun setHomeBlock(ctx: Context, json: String) { TODO("[main-screen]") }
