/*
 * Builds the call screen in code and keeps it in step with the bound NativeCall. onCreate lays out
 * the avatar, name, status, recording mark, video box and button bar, then registers one listener
 * with both the call and CallAudio so that each change reruns render(). render() closes the
 * activity once CallScreenLogic.orphan says so; otherwise it refreshes the status, the toggles and
 * the peer's video, and rebuilds the video only when the view kind or the track changes. onDestroy
 * removes each hook only if it is still this screen's listener.
 */
package ru.cytelio.efir.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.webrtc.VideoTrack

/** The screen of a native 1:1 call ([CallController.openScreenIntent] opens it). */
class CallActivity : Activity() {
    /**
     * This is the call the screen was opened for; render compares it with CallController.call, so
     * a screen left over from an earlier call closes instead of showing the next call.
     */
    private var bound: NativeCall? = null
    /**
     * A single instance is given to both the call and CallAudio, and onDestroy checks identity
     * against it before clearing either hook.
     */
    private val listener: () -> Unit = { render() }
    private lateinit var status: TextView
    private lateinit var mute: ImageButton
    private lateinit var route: ImageButton
    private lateinit var camera: ImageButton
    private lateinit var box: FrameLayout
    private var video: ScreenTextureView? = null
    /** Shown while the peer records the call. */
    private lateinit var rec: ImageView
    private lateinit var share: ImageButton
    /** The space's screen sharing flag ([ScreenShareFlag]) is on. */
    private var canShare = false
    /** What the box shows of the peer's video, and the track it shows. */
    private var shows = ScreenShareLogic.View.NONE
    /**
     * render compares this track by identity, so a new remote track rebuilds the box even when the
     * view kind stays the same.
     */
    private var videoOf: VideoTrack? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val c = CallController.call
        // If there is no call, or orphan rejects an ended one, the screen finishes before current
        // is set, so shown stays false.
        if (c == null || CallScreenLogic.orphan(false, true, c.phase == NativeCall.Phase.ENDED)) { finish(); return }
        current = this
        bound = c
        // The base size is 112 dp times the density, for example 336 px at density 3; bar buttons
        // are half of that and their side margins a fourteenth, so 168 px and 24 px.
        val px = (112 * resources.displayMetrics.density).toInt()
        val avatar = ImageView(this).apply { setImageBitmap(c.peerPhoto ?: CallLook.avatarBitmap(CallController.peerName, px)) }
        status = text("", CallLook.TEXT_2, 16f)
        rec = ImageView(this).apply { setImageResource(R.drawable.ic_rec); contentDescription = "Запись" }
        mute = button(R.drawable.ic_mic, "Микрофон") { c.setMuted(!c.muted) }
        route = button(R.drawable.ic_phone_ear, "Звук") { chooseRoute() }
        camera = button(R.drawable.ic_videocam, "Камера") { c.setCamera(!c.cameraOn) }
        // Stopping a share needs no permission; starting one first asks for screen capture and
        // continues in onActivityResult.
        share = button(R.drawable.ic_screen_share, "Экран") {
            // Our screen: the media projection permission first (onActivityResult).
            if (c.sharing) c.shareScreen(false, null)
            else startActivityForResult(getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent(), REQ_SHARE)
        }
        val hang = round(this, R.drawable.ic_call_end, "Завершить", Color.parseColor(CallLook.RED)) { CallController.hangup() }
        val bar = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            // Audio-only calls leave the camera and switch buttons out of the bar, yet the camera
            // button is still built because render toggles it on every call.
            val all = if (c.audioOnly) listOf(mute, route, share, hang)
                else listOf(mute, route, camera, button(R.drawable.ic_switch_camera, "Сменить камеру") { c.switchCamera() }, share, hang)
            all.forEach { addView(it, LinearLayout.LayoutParams(px / 2, px / 2).apply { setMargins(px / 14, 0, px / 14, 0) }) }
        }
        box = FrameLayout(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            background = CallLook.screenBg()
            setPadding(0, px / 2, 0, px / 2)
            addView(avatar, LinearLayout.LayoutParams(px, px))
            addView(text(CallController.peerName.ifBlank { "Эфир" }, CallLook.TEXT, 26f))
            addView(status)
            addView(rec, LinearLayout.LayoutParams(px / 4, px / 4))
            // The width matches the parent (-1) and the height is 0 with weight 1, so the video
            // box takes whatever height the other views leave.
            addView(box, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(bar)
        })
        // The hooks are set only after every lateinit view exists, because render touches all of
        // them.
        c.onChange = listener
        CallAudio.onChange = listener
        // The microphone is always requested and the camera only for video calls; only permissions
        // not yet granted are asked for, and an empty list skips the request.
        val want = listOfNotNull(Manifest.permission.RECORD_AUDIO, if (c.audioOnly) null else Manifest.permission.CAMERA)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (want.isNotEmpty()) requestPermissions(want.toTypedArray(), REQ_PERMS)
        render()
        // The space's flag arrives through a callback that stores it and renders again; until then
        // canShare is false and the share button stays hidden.
        ScreenShareFlag.refresh(CallController.spaceOf(c.topic)) { canShare = it; render() }
    }

    /** The projection is allowed: the service takes the projection type, then the call shares the screen. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the screen-capture request, granted and with data, goes on; a refused prompt leaves
        // sharing off.
        if (requestCode != REQ_SHARE || resultCode != RESULT_OK || data == null) return
        OngoingCallService.projection(this, true) { ok -> if (ok) bound?.shareScreen(true, data) }
    }

    /** Without the microphone there is no call; with it a call taken before it came is accepted now. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val c = bound ?: return
        // This checks the microphone itself rather than grantResults, so refusing only the camera
        // keeps the call, while a missing microphone hangs up with the reason no-mic.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) c.hangup("no-mic")
        else if (c.phase == NativeCall.Phase.INCOMING) CallController.acceptNow(this)
    }

    private fun text(s: String, color: String, sp: Float) = label(this, s, color, sp)

    private fun button(icon: Int, what: String, action: () -> Unit) = round(this, icon, what, CallLook.GLASS, action)

    /** A pressed toggle is white with a dark icon. */
    private fun toggle(b: ImageButton, icon: Int, on: Boolean) {
        b.setImageResource(icon)
        b.background = CallLook.circle(if (on) CallLook.GLASS_ON else CallLook.GLASS)
        b.setColorFilter(if (on) CallLook.ICON_ON else Color.WHITE)
    }

    /** With a headset or Bluetooth the routes to pick from; else speaker on and off. */
    private fun chooseRoute() {
        // With no external route there is nothing to pick, so the button only flips the speaker.
        if (!CallAudio.hasExternal()) return CallAudio.toggleSpeaker()
        val routes = CallAudio.routes()
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setItems(routes.map { it.title }.toTypedArray()) { _, i -> CallAudio.select(routes[i].key) }
            .show()
    }

    private fun render() {
        val c = bound ?: return
        val cur = CallController.call
        // orphan receives whether any call is current, whether that call is this screen's call,
        // and whether this call has ended, and decides from those whether the screen closes.
        if (CallScreenLogic.orphan(cur == null, cur === c, c.phase == NativeCall.Phase.ENDED)) { finish(); return }
        status.text = when (c.phase) {
            NativeCall.Phase.OUTGOING -> "Вызов…"
            NativeCall.Phase.INCOMING -> if (c.accepted) "Подключение…" else "Входящий звонок"
            // Reconnecting outranks hold, and a hold on either side shows the same text.
            NativeCall.Phase.CONNECTED -> if (c.reconnecting) "Переподключение…" else if (c.held || c.peerHeld) "На удержании" else "Идёт разговор"
            NativeCall.Phase.ENDED -> "Звонок завершён"
        }
        toggle(mute, if (c.muted) R.drawable.ic_mic_off else R.drawable.ic_mic, c.muted)
        val kind = CallAudio.currentKind()
        toggle(route, when (kind) {
            CallAudio.Kind.EARPIECE -> R.drawable.ic_phone_ear
            CallAudio.Kind.SPEAKER -> R.drawable.ic_volume
            CallAudio.Kind.WIRED -> R.drawable.ic_headset
            CallAudio.Kind.BLUETOOTH -> R.drawable.ic_bluetooth
        }, kind == CallAudio.Kind.SPEAKER)
        // Like mute, the camera button shows as pressed when the feature is off.
        toggle(camera, if (c.cameraOn) R.drawable.ic_videocam else R.drawable.ic_videocam_off, !c.cameraOn)
        rec.visibility = if (c.peerRec) View.VISIBLE else View.GONE
        share.visibility = if (canShare && c.phase == NativeCall.Phase.CONNECTED) View.VISIBLE else View.GONE
        toggle(share, if (c.sharing) R.drawable.ic_stop_screen_share else R.drawable.ic_screen_share, c.sharing)
        val v = ScreenShareLogic.view(c.audioOnly, c.remoteVideo != null, c.peerScreen)
        // Because && binds tighter than ||, the view rebuilds when its kind changes, or when video
        // is shown and the track object has changed; for example, CAMERA to CAMERA with a new
        // track rebuilds, while NONE to NONE never does.
        if (v != shows || v != ScreenShareLogic.View.NONE && c.remoteVideo !== videoOf) showVideo(c, v)
    }

    /** The peer's video in the box as [v] says: its camera as it is, its screen zoomable under a caption. */
    private fun showVideo(c: NativeCall, v: ScreenShareLogic.View) {
        dropVideo()
        box.removeAllViews()
        // shows is set before the early returns, so render compares against the requested view
        // even when no view is added.
        shows = v
        val rv = c.remoteVideo ?: return
        if (v == ScreenShareLogic.View.NONE) return
        // The view becomes a sink of the track and is stored together with it; dropVideo undoes
        // both.
        val tv = ScreenTextureView(this).also { rv.addSink(it); video = it; videoOf = rv }
        if (v == ScreenShareLogic.View.CAMERA) return box.addView(tv)
        // A screen share goes centred into a ZoomFrame, with a caption naming the peer pinned to
        // the top at full width (-1 width, -2 wrap height).
        box.addView(ZoomFrame(this).apply { addView(tv, ZoomFrame.centered()) })
        box.addView(text(ScreenShareLogic.caption(CallController.peerName), CallLook.TEXT, 14f), FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
    }

    private fun dropVideo() {
        // The sink leaves its track before it is released, so no frame reaches a released view.
        video?.let { videoOf?.removeSink(it); it.release() }
        video = null
        videoOf = null
    }

    override fun onDestroy() {
        // current is cleared only if it is still this screen, so a newer CallActivity keeps shown
        // true.
        if (current === this) current = null
        bound?.let { c ->
            if (c.onChange === listener) c.onChange = null
            dropVideo()
        }
        if (CallAudio.onChange === listener) CallAudio.onChange = null
        super.onDestroy()
    }

    companion object {
        /**
         * These codes route the results; onActivityResult ignores any code other than REQ_SHARE.
         */
        private const val REQ_PERMS = 5
        private const val REQ_SHARE = 6
        /**
         * Only one screen is tracked: the last onCreate that passes its checks.
         */
        private var current: CallActivity? = null

        /** The screen is up. */
        val shown: Boolean get() = current != null

        /** Centred text of the call screens. */
        fun label(ctx: Context, s: String, color: String, sp: Float) = TextView(ctx).apply {
            text = s; setTextColor(Color.parseColor(color)); setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); gravity = Gravity.CENTER
        }

        /** A round button of the call screens. */
        fun round(ctx: Context, icon: Int, what: String, bg: Int, action: () -> Unit) = ImageButton(ctx).apply {
            setImageResource(icon); contentDescription = what; background = CallLook.circle(bg)
            setOnClickListener { action() }
        }
    }
}
