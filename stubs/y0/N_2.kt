// Stand-in for the LiveKit client (obfuscated): video presets; [a] is the preset's capture size.
package y0

enum class N_2(@JvmField val a: Int) {
    H720(720),
}
