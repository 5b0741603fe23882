/*
 * Runs a network speed test as a stream of progress snapshots, then saves a scored result and can
 * export results or report IP addresses. runSpeedTest drives the sequence: two HTTP latency probes
 * against BASE, an M-Lab locate lookup, then NDT7 download and upload over WebSockets, each
 * wrapped as a callbackFlow of throughput samples, and finally buildResult and the history store.
 * Progress climbs through fixed bands: 0.08–0.17 discovering, 0.24/0.34 latency, 0.42–0.70
 * download, 0.72–0.88 upload, 0.94 analyzing, 1.0 complete. Blocking HTTP and file work moves to
 * Dispatchers.IO, while the WebSocket flows are fed from OkHttp's threads and, for upload, a
 * separate sender thread.
 */
package com.mellevex.pro.data

import android.content.ContentValues
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URI
import java.net.URL
import java.util.Collections
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.system.measureTimeMillis
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * Holds the context for the history store and for the content resolver that writeDownload uses to
 * save exports.
 */
class SpeedTestRepository(private val context: Context) {
    private val historyStore = HistoryStore(context)

    fun history(): List<SpeedTestResult> = historyStore.load()

    /**
     * A cold flow: each collection reruns the whole test and appends one more result to history.
     */
    fun runSpeedTest(): Flow<LiveMetrics> = flow {
        emit(LiveMetrics(TestPhase.Discovering, 0.08f, 0.0, 0.0, 0.0, 0.0, "Scanning edge servers nearby", true))
        // Four purely visual steps with progress 0.08, 0.11, 0.14 and 0.17, with no network work
        // behind them.
        repeat(4) { i ->
            delay(55)
            emit(LiveMetrics(TestPhase.Discovering, 0.08f + i * 0.03f, 0.0, 0.0, 0.0, 0.0, "Finding nearest route", true))
        }

        val pings = mutableListOf<Double>()
        // The index is the attempt number, so a second probe still reports 0.34 progress and "2/2"
        // even if the first one failed.
        repeat(2) { i ->
            // A failed probe measured nothing, so it stays out of the average and jitter.
            val ping = measureLatency() ?: return@repeat
            pings += ping
            // With pings of 40 and 46 ms this reports an average of 43 and a jitter of 6.
            emit(LiveMetrics(TestPhase.Latency, 0.24f + i * 0.10f, 0.0, 0.0, pings.average(), jitter(pings), "Checking latency ${i + 1}/2", true))
            delay(55)
        }
        // If both probes fail, this throws IllegalStateException, ending the flow with an error
        // before any throughput phase, and nothing is saved.
        check(pings.isNotEmpty()) { "No latency probe answered" }

        // Null when the locate call fails or no entry has both wss URLs; both throughput phases
        // are then skipped and their speeds stay 0.0.
        val ndt7 = locateNdt7Urls()
        var download = 0.0
        if (ndt7 == null) {
            emit(LiveMetrics(TestPhase.Download, 0.42f, 0.0, 0.0, pings.average(), jitter(pings), "M-Lab server unavailable", true))
        }
        // Socket failures are caught here, so the last sample received before the failure is kept
        // as the result. The collector's own failures and cancellation pass on.
        ndt7?.also { server ->
            ndt7DownloadFlow(server.download).catch { }.collect { sample ->
                download = sample.mbps
                // Download fills the 0.42–0.70 band; a sample with progress 0.5 shows 0.56.
                emit(
                    LiveMetrics(
                        TestPhase.Download,
                        0.42f + sample.progress * 0.28f,
                        sample.mbps,
                        0.0,
                        pings.average(),
                        jitter(pings),
                        "Measuring real download via M-Lab NDT7",
                        true
                    )
                )
            }
        }

        // The last download value received is frozen here and carried through every later
        // snapshot.
        emit(LiveMetrics(TestPhase.Upload, 0.72f, download, 0.0, pings.average(), jitter(pings), "Preparing upload sample", true))
        var upload = 0.0
        ndt7?.also { server ->
            ndt7UploadFlow(server.upload).catch { }.collect { sample ->
                upload = sample.mbps
                emit(
                    LiveMetrics(
                        TestPhase.Upload,
                        0.72f + sample.progress * 0.16f,
                        download,
                        sample.mbps,
                        pings.average(),
                        jitter(pings),
                        "Measuring real upload via M-Lab NDT7",
                        true
                    )
                )
            }
        }

        // The message depends only on whether a positive upload rate arrived.
        emit(
            LiveMetrics(
                phase = TestPhase.Upload,
                progress = 0.88f,
                downloadMbps = download,
                uploadMbps = upload,
                pingMs = pings.average(),
                jitterMs = jitter(pings),
                message = if (upload > 0.0) "Measured real upload speed" else "Upload test unavailable",
                isRunning = true
            )
        )
        emit(LiveMetrics(TestPhase.Analyzing, 0.94f, download, upload, pings.average(), jitter(pings), "AI network intelligence is scoring stability", true))
        delay(220)

        val result = buildResult(download, upload, pings.average(), jitter(pings))
        // Saved before the Complete snapshot, so a collector reacting to Complete already sees the
        // result in history().
        historyStore.save(result)
        emit(
            LiveMetrics(
                phase = TestPhase.Complete,
                progress = 1.0f,
                downloadMbps = result.downloadMbps,
                uploadMbps = result.uploadMbps,
                pingMs = result.pingMs,
                jitterMs = result.jitterMs,
                message = "Connection profile saved",
                isRunning = false
            )
        )
    }

    suspend fun loadToolSnapshot(): NetworkToolSnapshot = withContext(Dispatchers.IO) {
        val publicIp = runCatching {
            // Slices the text after "clientIp":" up to the next quote; any exception becomes
            // "Unavailable".
            URL("$BASE/meta").readText().substringAfter("\"clientIp\":\"").substringBefore("\"")
        }.getOrElse { "Unavailable" }
        NetworkToolSnapshot(publicIp = publicIp, localIp = localIpAddress())
    }

    /**
     * Only the date label is quoted; numbers use one decimal place. Returns null if the Downloads
     * entry cannot be created.
     */
    suspend fun exportCsv(results: List<SpeedTestResult>): Uri? = withContext(Dispatchers.IO) {
        val csv = buildString {
            appendLine("Date,Time,Download Mbps,Upload Mbps,Ping ms,Jitter ms,Health Score,Quality")
            results.forEach {
                appendLine("\"${it.dateLabel}\",${it.timeLabel},${it.downloadMbps.format()},${it.uploadMbps.format()},${it.pingMs.format()},${it.jitterMs.format()},${it.healthScore},${it.quality.label}")
            }
        }
        writeDownload("speedx-results.csv", "text/csv", csv.toByteArray())
    }

    /**
     * Draws one 1080×1920 page. At most 18 rows fit: the last row starts at y = 190 + 17 × 90 =
     * 1720 and its second line at 1758.
     */
    suspend fun exportPdf(results: List<SpeedTestResult>): Uri? = withContext(Dispatchers.IO) {
        val pdf = PdfDocument()
        val page = pdf.startPage(PdfDocument.PageInfo.Builder(1080, 1920, 1).create())
        val canvas = page.canvas
        val title = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(124, 77, 255); textSize = 58f; isFakeBoldText = true }
        val body = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(30, 35, 55); textSize = 32f }
        canvas.drawColor(Color.WHITE)
        canvas.drawText("SpeedX Pro Results", 72f, 110f, title)
        results.take(18).forEachIndexed { index, result ->
            val y = 190f + index * 90f
            canvas.drawText("${result.dateLabel} ${result.timeLabel}", 72f, y, body)
            canvas.drawText("${result.downloadMbps.format()} down  ${result.uploadMbps.format()} up  ${result.pingMs.format()} ms", 72f, y + 38f, body)
        }
        // The page must be finished before writeTo, and the document is closed only after its
        // bytes are captured.
        pdf.finishPage(page)
        val stream = ByteArrayOutputStream()
        pdf.writeTo(stream)
        pdf.close()
        writeDownload("speedx-results.pdf", "application/pdf", stream.toByteArray())
    }

    // A failed or timed-out probe gives no value.
    private suspend fun measureLatency(): Double? = withContext(Dispatchers.IO) {
        // The timing covers connection setup, TLS, the request and one read of up to 256 bytes, so
        // it is an HTTP round trip rather than an ICMP ping, at millisecond resolution.
        runCatching {
            val elapsed = measureTimeMillis {
                val connection = (URI("$BASE/cdn-cgi/trace").toURL().openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    // These limits make a stalled probe throw within about 1.7 s, which becomes
                    // null.
                    connectTimeout = 800
                    readTimeout = 900
                }
                connection.inputStream.use { it.read(ByteArray(256)) }
                connection.disconnect()
            }
            elapsed.toDouble()
        }.getOrNull()
    }

    private suspend fun locateNdt7Urls(): Ndt7Urls? = withContext(Dispatchers.IO) {
        runCatching {
            val connection = (URI(NDT7_LOCATE_URL).toURL().openConnection() as HttpURLConnection).apply {
                connectTimeout = 3_000
                readTimeout = 5_000
            }
            val response = connection.inputStream.bufferedReader().use { it.readText() }
            connection.disconnect()
            val json = JSONObject(response)
            val results = json.getJSONArray("results")
            // Entries are scanned in order, and the first one with both secure URLs wins.
            for (i in 0 until results.length()) {
                val item = results.getJSONObject(i)
                val urls = item.getJSONObject("urls")
                // The exact key is tried first. Otherwise the first key containing "/download", in
                // JSONObject's key order, is used; if that URL is not wss, the check below rejects
                // the entry.
                val download = urls.optString("wss:///ndt/v7/download").ifBlank {
                    urls.keys().asSequence().firstOrNull { it.contains("/download") }?.let(urls::optString).orEmpty()
                }
                val upload = urls.optString("wss:///ndt/v7/upload").ifBlank {
                    urls.keys().asSequence().firstOrNull { it.contains("/upload") }?.let(urls::optString).orEmpty()
                }
                if (download.startsWith("wss://") && upload.startsWith("wss://")) {
                    val location = item.optJSONObject("location")
                    return@runCatching Ndt7Urls(
                        download = download,
                        upload = upload,
                        city = location?.optString("city").orEmpty(),
                        country = location?.optString("country").orEmpty()
                    )
                }
            }
            // No qualifying entry gives null, and so does any parse or network exception through
            // getOrNull.
            null
        }.getOrNull()
    }

    /**
     * Counts only binary frames; text frames go to WebSocketListener's default text handler, which
     * does nothing.
     */
    private fun ndt7DownloadFlow(url: String): Flow<ThroughputSample> = callbackFlow {
        val client = ndtClient()
        // Atomics because the callbacks run on OkHttp's socket thread while the flow is consumed
        // elsewhere.
        val startedAtNs = AtomicLong(0L)
        val lastEmitNs = AtomicLong(0L)
        val receivedBytes = AtomicLong(0L)
        val ws = client.newWebSocket(ndtRequest(url), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val now = System.nanoTime()
                startedAtNs.set(now)
                lastEmitNs.set(now)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                val total = receivedBytes.addAndGet(bytes.size.toLong())
                val now = System.nanoTime()
                val elapsedSec = (now - startedAtNs.get()) / 1_000_000_000.0
                // Guards the rate division when no time has passed since open.
                if (elapsedSec <= 0) return
                // Throttles to one sample per 300 ms, measured as the running average since open.
                if (now - lastEmitNs.get() >= SAMPLE_EMIT_NS) {
                    lastEmitNs.set(now)
                    // trySend does not block the socket thread; if the channel buffer is full, the
                    // sample is dropped.
                    trySend(throughputSample(total, elapsedSec))
                }
            }

            // Answers the server's close, so that onClosed follows.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // A closing sample with progress 1, timed up to this moment.
                this@callbackFlow.sendFinalSample(receivedBytes.get(), startedAtNs.get())
                close()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                this@callbackFlow.sendFinalSample(receivedBytes.get(), startedAtNs.get())
                // Failing the flow lets runSpeedTest's catch end the phase, and the final sample
                // above has already been queued ahead of the error.
                close(t)
            }
        })
        // Keeps the producer alive until close or cancellation, then tears down the socket and
        // this flow's own client.
        awaitClose {
            ws.cancel()
            client.shutdown()
        }
    }

    private fun ndt7UploadFlow(url: String): Flow<ThroughputSample> = callbackFlow {
        val client = ndtClient()
        val running = AtomicBoolean(false)
        val startedAtNs = AtomicLong(0L)
        val sentBytes = AtomicLong(0L)
        // A 16 KiB payload of constant bytes, reused for every send.
        val payload = ByteArray(16 * 1024) { 7 }.toByteString()
        val ws = client.newWebSocket(ndtRequest(url), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                running.set(true)
                val started = System.nanoTime()
                startedAtNs.set(started)
                // Keeps the send queue filled until the test duration elapses or the socket stops.
                Thread {
                    var lastEmitNs = started
                    while (running.get()) {
                        val now = System.nanoTime()
                        val elapsedSec = (now - started) / 1_000_000_000.0
                        // The sender stops on its own after NDT7_TEST_SECONDS, even if the server
                        // keeps the socket open.
                        if (elapsedSec >= NDT7_TEST_SECONDS) break
                        // Sends only while OkHttp's outgoing queue holds under 1,000,000 bytes;
                        // send also returns false once the socket is closing, and both cases back
                        // off for 4 ms.
                        if (webSocket.queueSize() < MAX_UPLOAD_QUEUE_BYTES && webSocket.send(payload)) {
                            sentBytes.addAndGet(payload.size.toLong())
                        } else {
                            Thread.sleep(4)
                        }
                        // Samples use this thread's local timestamp, so they follow the same 300
                        // ms spacing as download.
                        if (now - lastEmitNs >= SAMPLE_EMIT_NS) {
                            lastEmitNs = now
                            trySend(throughputSample(sentBytes.get(), elapsedSec))
                        }
                    }
                    running.set(false)
                    // onClosed sends another final sample later, and the collector keeps whichever
                    // arrives last.
                    this@callbackFlow.sendFinalSample(sentBytes.get(), startedAtNs.get())
                    // Code 1000 is a normal WebSocket closure.
                    webSocket.close(1000, "done")
                }.start()
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                running.set(false)
                this@callbackFlow.sendFinalSample(sentBytes.get(), startedAtNs.get())
                close()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                running.set(false)
                this@callbackFlow.sendFinalSample(sentBytes.get(), startedAtNs.get())
                close(t)
            }
        })
        // Clearing running makes the sender thread leave its loop if the collector cancels early.
        awaitClose {
            running.set(false)
            ws.cancel()
            client.shutdown()
        }
    }

    /**
     * Example: 12,500,000 bytes in 2.0 s gives 100,000,000 bits / 2 / 1,000,000 = 50 Mbps, and
     * progress is 2 / 10 = 0.2.
     */
    private fun throughputSample(bytes: Long, elapsedSec: Double): ThroughputSample {
        val mbps = if (elapsedSec <= 0.0 || bytes <= 0L) 0.0 else bytes * 8.0 / elapsedSec / 1_000_000.0
        val progress = (elapsedSec / NDT7_TEST_SECONDS).toFloat().coerceIn(0f, 1f)
        return ThroughputSample(mbps, progress)
    }

    /**
     * Skips the sample when nothing was transferred or the socket never opened, so a failed
     * connection adds no sample and the speed stays 0.0.
     */
    private fun ProducerScope<ThroughputSample>.sendFinalSample(bytes: Long, startedAtNs: Long) {
        if (bytes <= 0L || startedAtNs <= 0L) return
        val elapsedSec = (System.nanoTime() - startedAtNs) / 1_000_000_000.0
        trySend(throughputSample(bytes, elapsedSec).copy(progress = 1f))
    }

    /**
     * A zero read or write timeout disables it, so streams lasting the full test are not cut off;
     * pings every 10 s keep the connection checked.
     */
    private fun ndtClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(10, TimeUnit.SECONDS)
        .build()

    /**
     * NDT7 servers expect this WebSocket subprotocol in the handshake.
     */
    private fun ndtRequest(url: String): Request = Request.Builder()
        .url(url)
        .header("Sec-WebSocket-Protocol", NDT7_SUBPROTOCOL)
        .build()

    /**
     * Each flow builds its own client, so stopping its executor and evicting its connections
     * affects no other request.
     */
    private fun OkHttpClient.shutdown() {
        dispatcher.executorService.shutdown()
        connectionPool.evictAll()
    }

    /**
     * Example: 120 down, 30 up, 20 ms ping, 4 ms jitter gives health 50 + 20 + 28 − 4 = 94
     * (Excellent), gaming 68, streaming 55, video call 47, browsing 99 and remote work 71.
     */
    private fun buildResult(download: Double, upload: Double, ping: Double, jitter: Double): SpeedTestResult {
        val health = (download / 2.4 + upload / 1.5 + (100 - ping).coerceAtLeast(0.0) * 0.35 - jitter).roundToInt().coerceIn(28, 99)
        val gaming = (100 - 1.4 * ping - jitter).roundToInt().coerceIn(20, 99)
        val streaming = (download / 2.2).roundToInt().coerceIn(30, 99)
        val videoCall = (upload / 1.1 + (100 - ping) * 0.25).roundToInt().coerceIn(25, 99)
        // Built from health, so it ranges from 34 up to the 99 cap.
        val browsing = (health + 6).coerceAtMost(99)
        val remoteWork = ((upload + download) / 3.2 + (100 - jitter) * 0.25).roundToInt().coerceIn(25, 99)
        // Thresholds go from the top down, so 86 and above is Excellent, 72–85 Good, 55–71 Fair,
        // and anything lower Poor.
        val quality = when {
            health >= 86 -> NetworkQuality.Excellent
            health >= 72 -> NetworkQuality.Good
            health >= 55 -> NetworkQuality.Fair
            else -> NetworkQuality.Poor
        }
        return SpeedTestResult(
            downloadMbps = download,
            uploadMbps = upload,
            pingMs = ping,
            jitterMs = jitter,
            healthScore = health,
            gamingScore = gaming,
            streamingScore = streaming,
            videoCallScore = videoCall,
            browsingScore = browsing,
            remoteWorkScore = remoteWork,
            quality = quality
        )
    }

    /**
     * Mean absolute difference between consecutive samples; with fewer than two samples it is 0.0.
     */
    private fun jitter(values: List<Double>): Double =
        if (values.size < 2) 0.0 else values.zipWithNext { a, b -> abs(a - b) }.average()

    /**
     * Takes the first non-loopback IPv4 address in interface enumeration order; if none is found,
     * first throws and the result is "Unavailable".
     */
    private fun localIpAddress(): String = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .flatMap { Collections.list(it.inetAddresses) }
            .first { !it.isLoopbackAddress && it is Inet4Address }
            .hostAddress.orEmpty()
    }.getOrDefault("Unavailable")

    /**
     * MediaStore.Downloads and RELATIVE_PATH need API 29 or later. Returns the inserted URI, and
     * the bytes are written only if an output stream opens for it.
     */
    private fun writeDownload(name: String, mimeType: String, bytes: ByteArray): Uri? {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
        uri?.let { context.contentResolver.openOutputStream(it)?.use { stream -> stream.write(bytes) } }
        return uri
    }

    /**
     * One decimal place, for example 42.37 becomes "42.4".
     */
    private fun Double.format(): String = "%.1f".format(this)

    /**
     * The two URLs are getters, so a changed system property is picked up on the next read.
     */
    private companion object {
        // Settings: the system properties speedx.base and speedx.locate point these at other servers.
        val BASE: String get() = System.getProperty("speedx.base", "https://speed.cloudflare.com")
        val NDT7_LOCATE_URL: String get() = System.getProperty("speedx.locate", "https://locate.measurementlab.net/v2/nearest/ndt/ndt7")
        const val NDT7_SUBPROTOCOL = "net.measurementlab.ndt.v7"
        // Serves both as the upload cutoff and as the divisor for sample progress.
        const val NDT7_TEST_SECONDS = 10.0
        // 300 ms in nanoseconds, the minimum spacing between intermediate samples.
        const val SAMPLE_EMIT_NS = 300_000_000L
        // Caps unsent upload data at 1,000,000 bytes.
        const val MAX_UPLOAD_QUEUE_BYTES = 1_000_000L
    }
}
