// Stand-in for an obfuscated library helper (it sat in androidx.fragment.app): a log-level compare.
// Levels run 1..7, 7 being "off"; a callback logs only when b(level, min) >= 0.
package androidx.fragment.app

object l0_2 {
    @JvmStatic
    fun b(level: Int, min: Int): Int = level.compareTo(min)
}
