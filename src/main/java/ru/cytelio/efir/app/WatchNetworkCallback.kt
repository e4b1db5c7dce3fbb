package ru.cytelio.efir.app

import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler

/**
 * NetworkCallback to observe connectivity changes and forward them to NativeCall.
 */
class WatchNetworkCallback(private val owner: NativeCall) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // ConnectivityManager calls back on its own thread; posting runs netChanged on
        // owner.main's thread.
        owner.main.post { owner.netChanged("available") }
    }

    override fun onLost(network: Network) {
        owner.main.post { owner.netChanged("lost") }
    }
}
