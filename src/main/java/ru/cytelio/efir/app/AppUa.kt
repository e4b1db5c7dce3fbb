/*
 * Builds the User-Agent string lazily, on first read, from the OS release and the device model.
 */
package ru.cytelio.efir.app

import android.os.Build

/** Строка User-Agent приложения */
object AppUa {
  val value: String by lazy {
    "AzmEfirAndroid/2.27 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
  }
}
