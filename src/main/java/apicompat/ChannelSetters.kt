package apicompat

import android.app.NotificationChannel
import android.app.NotificationManager
import ru.cytelio.efir.app.PushDispatcher

/** NotificationChannel calls for the update notice; callers run them only on API 26+. */
object ChannelSetters {
    /** The channel the update notice is posted on ([PushDispatcher.CHANNEL_MSG]). */
    fun updateChannel(): NotificationChannel =
        NotificationChannel(PushDispatcher.CHANNEL_MSG, "Сообщения", NotificationManager.IMPORTANCE_HIGH)
}
