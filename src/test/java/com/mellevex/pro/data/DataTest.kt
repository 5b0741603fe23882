/*
 * Tests the data layer directly under Robolectric. SpeedTestRepository runs against the local
 * servers, either with the locate answer emptied or with the base address pointed where nothing
 * listens. HistoryStore and the JSON form of SpeedTestResult are checked on their own, and each
 * check reads back what was saved to see which runs leave a result.
 */
package com.mellevex.pro.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.mellevex.pro.result
import com.mellevex.pro.withNoServer
import com.mellevex.pro.withProperty
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun withNoServerTheRunCompletesWithZerosAndClampedScores() {
        val repository = SpeedTestRepository(app)
        // The empty locate answer skips the download and upload, yet the flow still reaches
        // Complete.
        val metrics = withNoServer { runBlocking { repository.runSpeedTest().toList() } }
        assertTrue(metrics.any { it.message == "M-Lab server unavailable" })
        assertEquals(TestPhase.Complete, metrics.last().phase)
        val saved = repository.history().single()
        assertEquals(listOf(0.0, 0.0), listOf(saved.downloadMbps, saved.uploadMbps))
        // Nothing measured and a ping over 100 ms (the stand-in's latency): every score sits on its clamp.
        assertEquals(
            listOf(28, 20, 30, 25, 34, 25),
            listOf(saved.healthScore, saved.gamingScore, saved.streamingScore, saved.videoCallScore, saved.browsingScore, saved.remoteWorkScore),
        )
        assertEquals(NetworkQuality.Poor, saved.quality)
    }

    @Test
    fun aRunStoppedEarlyOrWithNoProbeAnsweredSavesNothing() {
        val repository = SpeedTestRepository(app)
        // The caller takes the first live download sample and stops there.
        assertTrue(runBlocking { repository.runSpeedTest().first { it.downloadMbps > 0 } }.isRunning)
        // Offline: nothing listens at the CDN's address, so no latency probe answers.
        val offline = "http://localhost:${ServerSocket(0).use { it.localPort }}"
        // The address uses a port that was free and is closed again, so the run fails and
        // runCatching takes its exception.
        assertTrue(withProperty("speedx.base", offline) { runCatching { runBlocking { repository.runSpeedTest().toList() } } }.isFailure)
        // Neither the stopped run nor the failed one saved a result.
        assertEquals(emptyList<SpeedTestResult>(), repository.history())
    }

    @Test
    fun historyKeepsTheNewest100FirstAndClears() {
        val store = HistoryStore(app)
        // Timestamps 0 to 100 are saved in order. The store keeps the 100 newest, newest first, so
        // timestamp 0 is dropped.
        repeat(101) { store.save(result(NetworkQuality.Good, timestamp = it.toLong())) }
        assertEquals((100L downTo 1L).toList(), store.load().map { it.timestamp })
        store.clear()
        assertEquals(emptyList<SpeedTestResult>(), store.load())
    }

    @Test
    fun malformedStoredHistoryLoadsEmpty() {
        // The stored array lacks its closing bracket, and load returns an empty list instead of
        // throwing.
        app.getSharedPreferences("speedx_history", Context.MODE_PRIVATE).edit().putString("results", "[{\"id\":\"x\"}").commit()
        assertEquals(emptyList<SpeedTestResult>(), HistoryStore(app).load())
    }

    @Test
    fun resultSurvivesTheJsonRoundTrip() {
        val result = result(NetworkQuality.Fair)
        // Serialised to a string and parsed again, the result must equal the original field by
        // field.
        assertEquals(result, SpeedTestResult.fromJson(JSONObject(result.toJson().toString())))
    }
}
