// Stand-in for the LiveKit client (obfuscated): the default options of a local audio track.
package y0

class f_2
