package ru.cytelio.efir.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stand.Stand

/** The start command (README): the server stand-in, then the app booted in Robolectric. Not a test:
 *  surefire runs it only when named (`-Dtest=Launch`). */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        Stand.ensureRunning()
        println("server: ${Stand.BASE} answers")
        println("app: ${RuntimeEnvironment.getApplication().javaClass.name}, space ${Space.origin()}")
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(act.web)
        println("screen: ${act.javaClass.name} shows ${web.lastLoadedUrl}")
        for (name in listOf("EfirNative", "EfirField")) println("bridge: window.$name = ${web.getJavascriptInterface(name).javaClass.name}")
    }
}
