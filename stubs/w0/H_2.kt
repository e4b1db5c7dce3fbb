// Stand-in for the LiveKit client (obfuscated): the default options for publishing video.
package w0

class H_2
