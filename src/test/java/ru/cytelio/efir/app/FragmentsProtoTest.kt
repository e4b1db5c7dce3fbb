/*
 * Checks two message helpers and ProfileInstallerCallback, whose constructor number selects its
 * behaviour. With 0 it converts numbers to SignalFieldEnum, logs install results and diagnostics
 * under the ProfileInstaller tag, and makes a new DefaultsManager on each get; with 4 the same
 * calls log nothing. Message1 acts as a Timestamp builder, and EmptyStringDefaults writes and
 * parses a string map entry.
 */
package ru.cytelio.efir.app

import android.util.Log
import app.proto.EmptyStringDefaults
import app.proto.Message1
import app.proto.ProfileInstallerCallback
import app.proto.SignalFieldEnum
import com.google.protobuf.*
import io.livekit.android.room.DefaultsManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class FragmentsProtoTest {
    @Test
    fun profileInstallerCallbackLooksUpLogsAndMakesOptions() {
        val cb = ProfileInstallerCallback(0)
        // A number with no matching constant gives UNRECOGNIZED; a string argument throws
        // ClassCastException.
        assertSame(SignalFieldEnum.UNRECOGNIZED, cb.convert(7))
        assertThrows(ClassCastException::class.java) { cb.convert("7") }
        val io = IOException("disk")
        ShadowLog.clear()
        cb.onResultReceived(null, 1); cb.onResultReceived(io, 7)
        cb.onResultReceived(null, 9); cb.onDiagnosticReceived()
        ProfileInstallerCallback(4).onResultReceived(io, 7); ProfileInstallerCallback(4).onDiagnosticReceived()
        val logs = ShadowLog.getLogsForTag("ProfileInstaller")
        // Four entries, all from the callback built with 0: result 9 logs an empty message, and
        // the two calls on the callback built with 4 add none.
        assertEquals(listOf(Log.DEBUG, Log.ERROR, Log.DEBUG, Log.DEBUG), logs.map { it.type })
        assertEquals(listOf("RESULT_INSTALL_SUCCESS", "RESULT_IO_EXCEPTION", "", "DIAGNOSTIC_PROFILE_IS_COMPRESSED"), logs.map { it.msg })
        assertSame(io, logs[1].throwable)
        assertThrows(ClassCastException::class.java) { cb.onResultReceived("not a throwable", 8) }
        val options = cb.get() as DefaultsManager
        assertNotSame(options, cb.get())
        val video = options.videoTrackCaptureDefaults!!
        assertEquals(listOf(false, null, 1, 720), listOf(video.isScreencast, video.deviceId, video.position, video.captureParams))
    }

    @Test
    fun buildersAndMapEntriesCarryTheirMessages() {
        val ts = Timestamp.newBuilder().setSeconds(1_700_000_000).setNanos(5).build()
        // Merging ts into a builder started from the default instance rebuilds a message equal to
        // ts.
        assertEquals(ts, Message1(Timestamp.getDefaultInstance()).mergeFrom(ts).build())
        val entry = EmptyStringDefaults.EMPTY_STRING_DEFAULT
        val out = ByteString.newOutput()
        CodedOutputStream.newInstance(out).apply { entry.serializeTo(this, 1, "k", "v"); flush() }
        // Past the field's tag and length byte comes the entry itself.
        val parsed = entry.parseEntry(out.toByteString().substring(2), ExtensionRegistryLite.getEmptyRegistry())
        // The shared entry's own key is the empty default, while the parsed entry carries the
        // written "k" and "v".
        assertEquals(listOf("", "k", "v"), listOf(entry.key, parsed.key, parsed.value))
    }
}
