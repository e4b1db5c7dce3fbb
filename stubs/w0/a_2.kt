// Stand-in for the LiveKit client (obfuscated): the default options for publishing audio.
package w0

class a_2
