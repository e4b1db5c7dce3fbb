/*
 * Routes call audio to earpiece, speaker, wired or Bluetooth output. It either drives AudioManager
 * directly or hands everything to Telecom when Telecom.routing is set at start. start() sets
 * communication mode, takes transient focus and registers a device callback that re-applies the
 * route 300 ms after devices change; stop() undoes those steps. routes() builds the selectable
 * outputs with string keys, currentKey() reports the active one, and select() or toggleSpeaker()
 * store a choice that apply() pushes to the platform. All state lives in this singleton, and
 * onChange is invoked after each change.
 */
package ru.cytelio.efir.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper

object CallAudio {
  private val main = Handler(Looper.getMainLooper())
  private var audioManager: AudioManager? = null
  private var focus: android.media.AudioFocusRequest? = null
  private var devCb: AudioDeviceCallback? = null
  /**
   * True between start() and stop(); apply() does nothing while false, and start() skips mode,
   * focus and callback setup while true.
   */
  private var active = false
  private var video = false
  /**
   * Key picked by the user; null lets autoKey() decide.
   */
  private var chosen: String? = null
  /**
   * While true, route listing, current key and selection go to Telecom, and AudioManager is not
   * touched.
   */
  private var viaTelecom = false
  var onChange: (() -> Unit)? = null

  enum class Kind { EARPIECE, SPEAKER, WIRED, BLUETOOTH }
  data class Route(val key: String, val title: String, val kind: Kind)

  /**
   * Device types whose arrival or removal can reset the manual choice; BLE headset and hearing aid
   * are only checked on API 31+.
   */
  private fun external(type: Int): Boolean = type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
    type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
    type == AudioDeviceInfo.TYPE_USB_HEADSET ||
    (Build.VERSION.SDK_INT >= 31 && (type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
        type == AudioDeviceInfo.TYPE_HEARING_AID))

  /**
   * Maps a platform device type to a route kind, or null for any type not offered as a route.
   */
  private fun kindOf(type: Int): Kind? = when {
    type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> Kind.EARPIECE
    type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> Kind.SPEAKER
    type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
      type == AudioDeviceInfo.TYPE_USB_HEADSET -> Kind.WIRED
    type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> Kind.BLUETOOTH
    Build.VERSION.SDK_INT >= 31 && (type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
      type == AudioDeviceInfo.TYPE_HEARING_AID) -> Kind.BLUETOOTH
    else -> null
  }

  private fun titleOf(d: AudioDeviceInfo, k: Kind): String = when (k) {
    Kind.EARPIECE -> "Телефон"
    Kind.SPEAKER -> "Динамик"
    Kind.WIRED -> "Наушники"
    // Uses the product name unless it is blank or equals the phone's own model name.
    Kind.BLUETOOTH -> d.productName?.toString()?.takeIf { it.isNotBlank() && it != Build.MODEL } ?: "Bluetooth"
  }

  fun routes(): List<Route> {
    // A null Telecom list falls through to the AudioManager path.
    if (viaTelecom) Telecom.routes()?.let { lst -> return lst.map { Route(it.key, it.title, it.kind) } }
    val am = audioManager ?: return emptyList()
    val out = mutableListOf<Route>()
    val devs = if (Build.VERSION.SDK_INT >= 31) am.availableCommunicationDevices
      else am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
    for (d in devs) {
      val k = kindOf(d.type) ?: continue
      // External devices get kind plus product name, e.g. "BLUETOOTH:Buds", so two headsets stay
      // distinct; built-ins use the bare enum name, so repeated built-ins collapse into one entry.
      val key = if (k == Kind.BLUETOOTH || k == Kind.WIRED) "$k:${d.productName}" else k.name
      if (out.none { it.key == key }) out.add(Route(key, titleOf(d, k), k))
    }
    // A fallback earpiece is added only when neither an earpiece nor a wired device was found, and
    // a speaker is always ensured, so this path never returns an empty list.
    if (out.none { it.kind == Kind.EARPIECE } && out.none { it.kind == Kind.WIRED })
      out.add(0, Route("EARPIECE", "Телефон", Kind.EARPIECE))
    if (out.none { it.kind == Kind.SPEAKER }) out.add(Route("SPEAKER", "Динамик", Kind.SPEAKER))
    // Stable sort by priority: [SPEAKER, EARPIECE, WIRED:X] becomes [WIRED:X, EARPIECE, SPEAKER].
    return out.sortedBy { when (it.kind) {
      Kind.BLUETOOTH -> 0; Kind.WIRED -> 1; Kind.EARPIECE -> 2; Kind.SPEAKER -> 3 } }
  }

  /**
   * Picks the first external route, else the speaker for video or the earpiece for voice, else the
   * first route.
   */
  private fun autoKey(): String {
    val list = routes()
    return list.firstOrNull { it.kind == Kind.BLUETOOTH || it.kind == Kind.WIRED }?.key
      ?: (list.firstOrNull { it.kind == (if (video) Kind.SPEAKER else Kind.EARPIECE) } ?: list.first()).key
  }

  fun hasExternal(): Boolean = routes().any { it.kind == Kind.BLUETOOTH || it.kind == Kind.WIRED }

  fun currentKey(): String {
    if (viaTelecom) Telecom.currentKey()?.let { return it }
    val am = audioManager ?: return "EARPIECE"
    return if (Build.VERSION.SDK_INT >= 31) {
      // On API 31+ it reports the device actually set; an unmapped type falls back to the stored
      // choice or the auto pick.
      am.communicationDevice?.let { d ->
        val k = kindOf(d.type) ?: return chosen ?: autoKey()
        if (k == Kind.BLUETOOTH || k == Kind.WIRED) "$k:${d.productName}" else k.name
      } ?: (chosen ?: autoKey())
    } else chosen ?: autoKey()
  }

  /**
   * currentKey() is re-evaluated for each element; a key missing from routes() reads as EARPIECE.
   */
  fun currentKind(): Kind = routes().firstOrNull { it.key == currentKey() }?.kind ?: Kind.EARPIECE

  fun select(key: String) {
    if (viaTelecom) { Telecom.select(key); onChange?.invoke(); return }
    chosen = key
    apply()
    onChange?.invoke()
  }

  fun toggleSpeaker() {
    val r = routes()
    val cur = currentKey()
    // Does nothing without a speaker route; leaving the speaker goes to the earpiece, or to the
    // first route, and never back to Bluetooth.
    val sp = r.firstOrNull { it.kind == Kind.SPEAKER }?.key ?: return
    select(if (cur == sp) (r.firstOrNull { it.kind == Kind.EARPIECE } ?: r.first()).key else sp)
  }

  private fun apply() {
    val am = audioManager ?: return
    if (!active || viaTelecom) return
    // Devices are matched using the same key format as routes(), so keys from routes() map back to
    // devices.
    val key = chosen ?: autoKey()
    try {
      if (Build.VERSION.SDK_INT >= 31) {
        val dev = am.availableCommunicationDevices.firstOrNull {
          val k = kindOf(it.type) ?: return@firstOrNull false
          (if (k == Kind.BLUETOOTH || k == Kind.WIRED) "$k:${it.productName}" else k.name) == key
        }
        if (dev != null) {
          // setCommunicationDevice is skipped when that device is already set; with no match the
          // device is cleared and the system chooses.
          if (am.communicationDevice?.id != dev.id) am.setCommunicationDevice(dev)
        } else am.clearCommunicationDevice()
      } else {
        val k = routes().firstOrNull { it.key == key }?.kind
        when (k) {
          // Below API 31 only the speakerphone and SCO flags exist, so wired and earpiece share
          // the last branch, which turns both off.
          Kind.BLUETOOTH -> { am.isSpeakerphoneOn = false; am.startBluetoothSco(); am.isBluetoothScoOn = true }
          Kind.SPEAKER -> { if (am.isBluetoothScoOn) { am.stopBluetoothSco(); am.isBluetoothScoOn = false }; am.isSpeakerphoneOn = true }
          else -> {
            if (am.isBluetoothScoOn) { am.stopBluetoothSco(); am.isBluetoothScoOn = false }
            am.isSpeakerphoneOn = false
          }
        }
      }
    } catch (ex: Exception) { NatLog.log("nat_route_fail", "$key ${TinodeLink.errDesc(ex)}") }
    NatLog.log("nat_route", "$key chosen=${chosen != null}")
  }

  private fun requestFocus(am: AudioManager) {
    try {
      if (Build.VERSION.SDK_INT >= 26) {
        // Transient gain for voice communication; the empty listener means focus changes are
        // ignored.
        val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
          .setAudioAttributes(android.media.AudioAttributes.Builder()
            .setUsage(android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH).build())
          .setOnAudioFocusChangeListener { }.build()
        focus = req
        am.requestAudioFocus(req)
      } else am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
    } catch (_: Exception) {}
  }

  fun start(ctx: Context, isVideo: Boolean) {
    // Can run while already active, as from ownAudio(): the choice is reset and apply() runs, but
    // the callback is not registered twice.
    val am = ctx.getSystemService(AudioManager::class.java) ?: return
    audioManager = am
    video = isVideo
    chosen = null
    // The Telecom path returns before mode, focus or device callback are touched.
    if (Telecom.routing) {
      viaTelecom = true
      active = true
      NatLog.log("nat_audio_on", "video=$isVideo telecom=1")
      return
    }
    if (!active) {
      active = true
      try { am.mode = AudioManager.MODE_IN_COMMUNICATION } catch (_: Exception) {}
      requestFocus(am)
      devCb = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(ds: Array<out AudioDeviceInfo>?) {
          // A new external device clears the manual choice so autoKey() can pick it; the delayed
          // post runs apply() and onChange on the main looper.
          if (ds?.any { external(it.type) } == true) chosen = null
          main.postDelayed({ apply(); onChange?.invoke() }, 300)
        }
        override fun onAudioDevicesRemoved(ds: Array<out AudioDeviceInfo>?) {
          if (ds?.any { external(it.type) } == true) {
            val c = chosen
            // After an external removal, the choice is dropped only if its key is no longer
            // listed.
            if (c != null && routes().none { it.key == c }) chosen = null
          }
          main.postDelayed({ apply(); onChange?.invoke() }, 300)
        }
      }.also { try { am.registerAudioDeviceCallback(it, main) } catch (_: Exception) {} }
    }
    apply()
    NatLog.log("nat_audio_on", "video=$isVideo route=${chosen ?: autoKey()}")
  }

  // Leaves telecom routing and takes the audio back, keeping the current onChange listener.
  fun ownAudio() {
    if (!viaTelecom) return
    viaTelecom = false
    // Clearing active makes start() do the full setup again.
    active = false
    val ctx = Space.appContext()
    if (ctx != null) {
      NatLog.log("nat_audio_own", "")
      val keep = onChange
      start(ctx, video)   // viaTelecom false → owns audio again
      onChange = keep
    }
  }

  /**
   * Also drops the listener, since no further route events will be forwarded.
   */
  fun telecomGone() { if (viaTelecom) { viaTelecom = false; active = false; chosen = null; onChange = null } }
  fun telecomChanged() { if (viaTelecom) onChange?.invoke() }

  fun stop() {
    // On the Telecom path, mode and focus were never taken, so only local state is cleared.
    if (viaTelecom) { telecomGone(); NatLog.log("nat_audio_off", "telecom=1"); return }
    val am = audioManager ?: return
    if (!active) return
    active = false
    // A delayed callback that fires after this point finds active false, so apply() returns and
    // the null onChange is skipped.
    devCb?.let { try { am.unregisterAudioDeviceCallback(it) } catch (_: Exception) {} }
    devCb = null
    try {
      if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice()
      else { am.isSpeakerphoneOn = false; if (am.isBluetoothScoOn) { am.stopBluetoothSco(); am.isBluetoothScoOn = false } }
      am.mode = AudioManager.MODE_NORMAL
    } catch (_: Exception) {}
    // On API 26+ focus is only abandoned if a request was stored by requestFocus().
    if (Build.VERSION.SDK_INT >= 26) focus?.let { try { am.abandonAudioFocusRequest(it) } catch (_: Exception) {} }
    else @Suppress("DEPRECATION") am.abandonAudioFocus(null)
    focus = null
    chosen = null
    onChange = null
    NatLog.log("nat_audio_off", "")
  }
}
