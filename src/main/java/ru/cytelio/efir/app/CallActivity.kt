package ru.cytelio.efir.app

import android.app.Activity
import android.os.Bundle

/** The screen of a native 1:1 call ([CallController.openScreenIntent] opens it). */
class CallActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TODO("[calls]")
    }
}
