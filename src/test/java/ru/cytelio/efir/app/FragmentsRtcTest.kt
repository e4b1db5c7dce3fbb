/*
 * Checks small classes whose constructor number or wiring selects one of a few behaviours. Audio
 * state and error loggers are plugged into JavaAudioDeviceModule, and ResourceCloser releases each
 * kind of object its own way. ValueSupplier reads from a PairHolder, a JSON configuration and a
 * serialization descriptor are inspected, and VersionCompat compares platform codenames. Where the
 * number picks a kind that does not match the object given, the call throws ClassCastException.
 */
package ru.cytelio.efir.app

import android.media.AudioFormat
import android.media.AudioTrack
import app.compat.VersionCompat
import app.json.JsonConfiguration
import app.json.JsonUnquotedLiteralHolder
import app.rtc.*
import audio.AudioTrackPlayer
import audio.PlaybackListener
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.audio.JavaAudioDeviceModule
import logging.Logger
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import tasks.TaskRunner
import values.PairHolder
import values.ValuePair
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// The app.rtc, app.json and app.compat fragments.
@RunWith(RobolectricTestRunner::class)
class FragmentsRtcTest {
    @Test
    fun audioCallbacksStayQuietBelowTheLevelWhileTheListenerIsAlwaysTold() {
        val logged = mutableListOf<Int>()
        // Logger.install collects every level that reaches the logger, so an empty list means
        // nothing was logged.
        Logger.install { logged += it }
        val told = mutableListOf<String>()
        val listener = object : PlaybackListener {
            override fun onPlaybackStart() { told += "start" }
            override fun onPlaybackStop() { told += "stop" }
        }
        // The track state logger forwards playback start and stop to the listener whatever the log
        // level.
        val adm = JavaAudioDeviceModule(AudioRecordStateLogger(), AudioTrackStateLogger(listener))
        adm.startRecording(); adm.startPlayout(); adm.release()
        AudioRecordErrorLogger().onWebRtcAudioRecordError("x")
        AudioTrackErrorLogger().onWebRtcAudioTrackInitError("x")
        // Error (5) and verbose (1) are both below the library's level 7 (off): nothing is logged.
        assertEquals(emptyList<Int>(), logged)
        assertEquals(listOf("start", "stop"), told)
        // The track state logger needs a listener: stopping with null throws NullPointerException.
        assertThrows(NullPointerException::class.java) { AudioTrackStateLogger(null).onWebRtcAudioTrackStop() }
    }

    @Test
    fun resourceCloserReleasesEachKindItsWay() {
        var sourceClosed = false
        val format = AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(48000).build()
        val track = AudioTrack.Builder().setAudioFormat(format).setBufferSizeInBytes(4096).build()
        // Kind 0 runs the player's close callback and releases its track, leaving it
        // STATE_UNINITIALIZED; a null track closes without error.
        ResourceCloser(0, AudioTrackPlayer({ sourceClosed = true }, track)).close()
        assertTrue(sourceClosed && track.state == AudioTrack.STATE_UNINITIALIZED)
        ResourceCloser(0, AudioTrackPlayer({}, null)).close()
        val adm = JavaAudioDeviceModule(); val egl = EglBase(); val factory = PeerConnectionFactory()
        // Kinds 1, 2 and 3 release the audio module, release the EglBase and dispose the factory.
        ResourceCloser(1, adm).close(); ResourceCloser(2, egl).close(); ResourceCloser(3, factory).close()
        // The factory is disposed on TaskRunner's one thread, so before a job posted after it.
        val done = CountDownLatch(1)
        TaskRunner.post { done.countDown() }
        assertTrue(done.await(5, TimeUnit.SECONDS) && adm.released && egl.released && factory.disposed)
        // Kind 1 expects an audio module, so an EglBase throws ClassCastException.
        assertThrows(ClassCastException::class.java) { ResourceCloser(1, egl).close() }
    }

    @Test
    fun suppliersConfigurationAndCodename() {
        val holder = PairHolder(ValuePair("a", "b"))
        val first = ValueSupplier(SourceHolder(holder), 1)
        // Index 1 reads the pair's first value and index 0 its second, so the same holder yields
        // "a" and "b".
        assertEquals("a" to "b", first.get() to ValueSupplier(SourceHolder(holder), 0).get())
        holder.pair = ValuePair("c", "d")
        // The supplier reads the holder on each get, so replacing the pair changes the result; a
        // null pair gives null.
        assertEquals("c", first.get())
        holder.pair = null
        assertNull(first.get() ?: NullSupplier().get())

        // With ignoreUnknownKeys set, toString lists the settings; the no-argument form keeps
        // Object's class@hash text.
        assertTrue(JsonConfiguration(true).toString().contains("ignoreUnknownKeys=true, isLenient=false"))
        assertTrue(JsonConfiguration().toString().startsWith("app.json.JsonConfiguration@"))
        // Kotlin may not name the field's type (internal to kotlinx-serialization): read it as Java would.
        val d = JsonUnquotedLiteralHolder::class.java.getField("unquotedLiteralDescriptor").get(null) as SerialDescriptor
        assertEquals("kotlinx.serialization.json.JsonUnquotedLiteral", d.serialName)
        // The descriptor is inline, wrapping a single String element.
        assertTrue(d.isInline && d.getElementDescriptor(0).kind == PrimitiveKind.STRING)

        assertFalse(VersionCompat.isCodenameAtLeast("Tiramisu"))
        ShadowBuild.setVersionCodename("UpsideDownCake")
        // After the codename is set to UpsideDownCake, a lowercase "tiramisu" counts as reached,
        // while VanillaIceCream does not.
        assertTrue(VersionCompat.isCodenameAtLeast("tiramisu"))
        assertFalse(VersionCompat.isCodenameAtLeast("VanillaIceCream"))
    }
}
