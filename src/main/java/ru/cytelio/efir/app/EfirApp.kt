/*
 * Calls Space.init and then NatLog.init with the application as context when the app process
 * starts.
 */
package ru.cytelio.efir.app

import android.app.Application

class EfirApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Space.init(this)
        NatLog.init(this)
    }
}
