package ru.cytelio.efir.app

import android.app.Activity
import android.os.Bundle

/** Full-screen incoming call: caller, accept and decline. */
class IncomingCallActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shown = this
        TODO("[calls]")
    }

    override fun onDestroy() {
        if (shown === this) shown = null
        super.onDestroy()
    }

    companion object {
        private var shown: IncomingCallActivity? = null

        fun finishIfOpen() {
            shown?.finish()
        }
    }
}
