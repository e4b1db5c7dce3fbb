// Stand-in for the LiveKit client (obfuscated): the options of a local video track: screen cast or
// not, the camera device id (null = default), the camera position and the capture size.
package y0

class q_2(val isScreencast: Boolean, val deviceId: String?, val position: Int, val capture: Int)
