// Stand-in for androidx profileinstaller (obfuscated): the diagnostics callback that is told an
// install result (b) and a diagnostic (c).
package l0

import java.io.Serializable

interface c_2 {
    fun b(data: Serializable?, code: Int)

    fun c()
}
