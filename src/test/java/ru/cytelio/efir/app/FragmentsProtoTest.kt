package ru.cytelio.efir.app

import android.util.Log
import app.proto.EmptyStringDefaults
import app.proto.Message1
import app.proto.ProfileInstallerCallback
import app.proto.W1
import com.google.protobuf.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import t0.b_2
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class FragmentsProtoTest {
    @Test
    fun profileInstallerCallbackLooksUpLogsAndMakesOptions() {
        val cb = ProfileInstallerCallback(0)
        assertSame(W1.UNRECOGNIZED, cb.a(7))
        assertThrows(ClassCastException::class.java) { cb.a("7") }
        val io = IOException("disk")
        ShadowLog.clear()
        cb.b(null, 1); cb.b(io, 7); cb.b(null, 9); cb.c()
        ProfileInstallerCallback(4).b(io, 7); ProfileInstallerCallback(4).c()
        val logs = ShadowLog.getLogsForTag("ProfileInstaller")
        assertEquals(listOf(Log.DEBUG, Log.ERROR, Log.DEBUG, Log.DEBUG), logs.map { it.type })
        assertEquals(listOf("RESULT_INSTALL_SUCCESS", "RESULT_IO_EXCEPTION", "", "DIAGNOSTIC_PROFILE_IS_COMPRESSED"), logs.map { it.msg })
        assertSame(io, logs[1].throwable)
        assertThrows(ClassCastException::class.java) { cb.b("not a throwable", 8) }
        val options = cb.get() as b_2
        assertNotSame(options, cb.get())
        val video = options.c!!
        assertEquals(listOf(false, null, 1, 720), listOf(video.isScreencast, video.deviceId, video.position, video.capture))
    }

    @Test
    fun buildersAndMapEntriesCarryTheirMessages() {
        val ts = Timestamp.newBuilder().setSeconds(1_700_000_000).setNanos(5).build()
        assertEquals(ts, Message1(Timestamp.getDefaultInstance()).mergeFrom(ts).build())
        val entry = EmptyStringDefaults.EMPTY_STRING_DEFAULT
        val out = ByteString.newOutput()
        CodedOutputStream.newInstance(out).apply { entry.serializeTo(this, 1, "k", "v"); flush() }
        // Past the field's tag and length byte comes the entry itself.
        val parsed = entry.parseEntry(out.toByteString().substring(2), ExtensionRegistryLite.getEmptyRegistry())
        assertEquals(listOf("", "k", "v"), listOf(entry.key, parsed.key, parsed.value))
    }
}
