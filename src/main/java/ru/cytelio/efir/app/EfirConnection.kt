package ru.cytelio.efir.app

import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import android.telecom.Connection
import android.telecom.DisconnectCause

/**
 * One self-managed system call of [Telecom]. The platform's callbacks go straight into Telecom,
 * which checks that this is still its current connection.
 */
class EfirConnection(val topic: String, val group: Boolean, val incoming: Boolean) : Connection() {

    /** The active audio endpoint and the ones the system offers (API 34+; empty before). */
    var endpoint: CallEndpoint? = null
        private set
    var endpoints: List<CallEndpoint> = emptyList()
        private set

    init {
        connectionProperties = PROPERTY_SELF_MANAGED
        connectionCapabilities = CAPABILITY_HOLD or CAPABILITY_SUPPORT_HOLD or CAPABILITY_MUTE
        audioModeIsVoip = true
    }

    // onAnswer() without a video state lands here too.
    override fun onAnswer(videoState: Int) = Telecom.onAnswer(this)

    override fun onReject() = Telecom.onReject(this)

    override fun onReject(rejectReason: Int) = Telecom.onReject(this)

    override fun onDisconnect() = Telecom.onDisconnect(this)

    override fun onShowIncomingCallUi() = Telecom.onShowUi(this)

    override fun onHold() = Telecom.onHold(this, true)

    override fun onUnhold() = Telecom.onHold(this, false)

    @Deprecated("Deprecated in Java")
    override fun onCallAudioStateChanged(state: CallAudioState?) {
        if (state != null) Telecom.onSysMute(this, state.isMuted)
        Telecom.onAudioChanged()
    }

    override fun onMuteStateChanged(isMuted: Boolean) = Telecom.onSysMute(this, isMuted)

    override fun onCallEndpointChanged(callEndpoint: CallEndpoint) {
        endpoint = callEndpoint
        Telecom.onAudioChanged()
    }

    override fun onAvailableCallEndpointsChanged(availableEndpoints: List<CallEndpoint>) {
        endpoints = availableEndpoints
        Telecom.onAudioChanged()
    }

    override fun onSilence() = Telecom.onSilence()

    /** Tells the system how the call ended and releases the connection (once). */
    fun end(end: CsLogic.End) {
        if (state == STATE_DISCONNECTED) return
        setDisconnected(DisconnectCause(when (end) {
            CsLogic.End.LOCAL -> DisconnectCause.LOCAL
            CsLogic.End.REMOTE -> DisconnectCause.REMOTE
            CsLogic.End.REJECTED -> DisconnectCause.REJECTED
            CsLogic.End.MISSED -> DisconnectCause.MISSED
            CsLogic.End.BUSY -> DisconnectCause.BUSY
            CsLogic.End.ERROR -> DisconnectCause.ERROR
            CsLogic.End.CANCELED -> DisconnectCause.CANCELED
            CsLogic.End.ANSWERED_ELSEWHERE -> DisconnectCause.ANSWERED_ELSEWHERE
        }))
        destroy()
    }
}
