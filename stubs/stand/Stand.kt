// Stand-in for the Efir server: serves https://site.example and its space subdomains on this machine
// (port 443) from the state in [Store]. It runs in a JVM of its own; the host names reach it
// through the JVM hosts file the build writes (jdk.net.hosts.file), and its certificate is made by
// the build with keytool (see README).
package stand

import okhttp3.mockwebserver.MockWebServer
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** `stand <config.json> <keystore.p12> <password> [port]` */
fun main(args: Array<String>) {
    val store = Store(File(args[0]))
    val pass = args[2].toCharArray()
    val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(args[1]).use { load(it, pass) } }
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
    val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    val api = Api(store)
    Files(api)
    Updates(api)
    Ptt(api)
    CallRec(api)
    Calls(api, Tinode(api))
    Relay(api)
    val server = MockWebServer()
    server.dispatcher = api
    server.useHttps(tls.socketFactory, false)
    server.start(InetAddress.getByName("127.0.0.1"), args.getOrNull(3)?.toInt() ?: 443)
    println("stand: serving ${store.spaces.joinToString { it.host }} on port ${server.port}")
}

/** Starts the stand-in for this JVM's run (tests, the README's start command). */
object Stand {
    const val BASE = "https://site.example"

    private fun answers(): Boolean = try {
        (URL("$BASE/stand/state").openConnection() as HttpURLConnection).run {
            connectTimeout = 1000; readTimeout = 3000
            responseCode.also { disconnect() } == 200
        }
    } catch (_: Exception) { false }

    /** Starts the server in its own JVM unless one already answers; it stops when this JVM ends. */
    @Synchronized
    fun ensureRunning() {
        if (answers()) return
        val dir = System.getProperty("stand.dir") ?: error("stand.dir is not set")
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "stand.StandKt",
            System.getProperty("stand.config"), "$dir/stand.p12", System.getProperty("stand.password", "efirstand"))
            .redirectErrorStream(true).redirectOutput(File("$dir/stand.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val until = System.currentTimeMillis() + 30_000
        while (!answers()) {
            check(p.isAlive && System.currentTimeMillis() < until) { "the server stand-in did not start: see $dir/stand.log" }
            Thread.sleep(200)
        }
    }
}
