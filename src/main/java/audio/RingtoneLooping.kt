package audio

import android.media.Ringtone
import android.os.Build
import androidx.annotation.RequiresApi

/** Ringtone calls that exist only on newer APIs. */
object RingtoneLooping {
    /** The ringtone repeats by itself until stopped (API 28+). */
    @RequiresApi(Build.VERSION_CODES.P)
    fun enableLooping(r: Ringtone) {
        r.isLooping = true
    }
}
