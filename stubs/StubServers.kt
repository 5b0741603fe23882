// Stand-in for the outside servers that SpeedTestRepository calls and that can't be reached here:
// the speed CDN (GET /cdn-cgi/trace, GET /meta) and M-Lab (the NDT7 locate service, then the NDT7
// download and upload WebSockets over TLS). Surefire starts it as a JUnit RunListener before the
// first test (and before StartApp), on this machine only, and points the app at it through the
// speedx.base and speedx.locate system properties. okhttp's mockwebserver and okhttp-tls do the
// HTTP, TLS and WebSocket work.
package stubs

import java.io.File
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString.Companion.toByteString
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class StubServers : RunListener() {
    override fun testRunStarted(description: Description?) {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        // The app's OkHttp client trusts the self-signed certificate through the JVM's trust store.
        val trustStore = File("target/stub-truststore.p12")
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("localhost", certificate.certificate)
            trustStore.parentFile.mkdirs()
            trustStore.outputStream().use { store(it, PASSWORD.toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")

        val tls = HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory()
        // Sets up the JDK's TLS classes now: once Robolectric puts Conscrypt first among the JVM's
        // security providers, their static set-up fails.
        tls.createSocket().close()
        val ndt7 = MockWebServer()
        ndt7.useHttps(tls, false)
        ndt7.dispatcher = dispatcher { request ->
            when (request.requestUrl!!.encodedPath) {
                "/ndt/v7/download" -> ndt7Upgrade(Download)
                "/ndt/v7/upload" -> ndt7Upgrade(Upload)
                else -> MockResponse().setResponseCode(404)
            }
        }
        ndt7.start()

        val speed = MockWebServer()
        val wss = "wss://localhost:${ndt7.port}/ndt/v7"
        speed.dispatcher = dispatcher { request ->
            when (request.requestUrl!!.encodedPath) {
                // Answers after LATENCY_MS, the round trip of a server some way off.
                "/cdn-cgi/trace" -> MockResponse().setHeadersDelay(LATENCY_MS, TimeUnit.MILLISECONDS)
                    .setBody("fl=stub\nh=localhost\nts=${System.currentTimeMillis() / 1000.0}\n")
                // Served on loopback only, so the address that the client dialled is also the one it came from.
                "/meta" -> MockResponse().setBody("""{"clientIp":"${request.getHeader("Host")!!.substringBeforeLast(':')}","colo":"stub"}""")
                // Lists one server, with bare wss URLs and no access token, whereas M-Lab's locate
                // service adds an access token to each URL.
                LOCATE_PATH -> MockResponse().setBody(
                    """{"results":[{"location":{"city":"Loopback","country":"ZZ"},""" +
                        """"urls":{"wss:///ndt/v7/download":"$wss/download","wss:///ndt/v7/upload":"$wss/upload"}}]}"""
                )
                NO_SERVER_PATH -> MockResponse().setBody("""{"results":[]}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
        speed.start()
        val base = "http://127.0.0.1:${speed.port}"
        System.setProperty("speedx.base", base)
        System.setProperty("speedx.locate", base + LOCATE_PATH)
    }

    private fun dispatcher(answer: (RecordedRequest) -> MockResponse) = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = answer(request)
    }

    private fun ndt7Upgrade(listener: WebSocketListener) =
        MockResponse().setHeader("Sec-WebSocket-Protocol", "net.measurementlab.ndt.v7").withWebSocketUpgrade(listener)

    /** Sends binary frames for DOWNLOAD_SECONDS, keeping at most 1 MiB queued, then closes normally. */
    private object Download : WebSocketListener() {
        // Sends binary frames only, for 2 s, with no JSON measurement messages. An NDT7 server
        // also sends measurements and runs a download of about ten seconds.
        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
            thread {
                val frame = ByteArray(64 * 1024).toByteString()
                val end = System.nanoTime() + DOWNLOAD_SECONDS * 1_000_000_000L
                while (System.nanoTime() < end) {
                    if (webSocket.queueSize() > 1 shl 20 || !webSocket.send(frame)) Thread.sleep(2)
                }
                webSocket.close(1000, "done")
            }
        }
    }

    /** Takes in the client's frames until the client closes, then answers its close. */
    private object Upload : WebSocketListener() {
        /**
         * Sends nothing back during the upload, whereas an NDT7 server may report measurements as
         * text messages.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }
    }

    companion object {
        const val LOCATE_PATH = "/v2/nearest/ndt/ndt7"
        /** A locate path that answers with no server: a test points speedx.locate here. */
        const val NO_SERVER_PATH = "/v2/nearest/none"
        const val DOWNLOAD_SECONDS = 2
        const val LATENCY_MS = 120L
        private const val PASSWORD = "stubpass"
    }
}
