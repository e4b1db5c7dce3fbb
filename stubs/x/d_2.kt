// Stand-in for an obfuscated library supplier: gives a value on every get.
package x

interface d_2 {
    fun get(): Any?
}
