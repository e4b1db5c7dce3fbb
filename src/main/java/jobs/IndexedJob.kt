package jobs

import livekit.org.webrtc.PeerConnectionFactory

/** A deferred job; [kind] picks what it does with [target] (4: dispose a PeerConnectionFactory, the only kind made). */
class IndexedJob(@JvmField val kind: Int, @JvmField val target: Any?) : Runnable {
    override fun run() {
        when (kind) {
            4 -> (target as PeerConnectionFactory).dispose()
            else -> throw UnsupportedOperationException("no job of kind $kind")
        }
    }
}
