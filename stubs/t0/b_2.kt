// Stand-in for the LiveKit client (obfuscated): the options a room starts its local tracks with;
// ProfileInstallerCallback.get fills all four.
package t0

import w0.H_2
import w0.a_2
import y0.f_2
import y0.q_2

class b_2 {
    @JvmField var a: f_2? = null
    @JvmField var b: a_2? = null
    @JvmField var c: q_2? = null
    @JvmField var d: H_2? = null
}
