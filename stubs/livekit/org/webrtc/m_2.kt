// Stand-in for WebRTC as LiveKit ships it (obfuscated helper): startForeground with a service type,
// for API 29 and later (callers use plain startForeground below that).
package livekit.org.webrtc

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo
import androidx.annotation.RequiresApi

object m_2 {
    /** Starts [service] in the foreground with the types its manifest entry declares. */
    @RequiresApi(29)
    fun p(service: Service, id: Int, notification: Notification) {
        service.startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST)
    }
}
