/*
 * Tests SpeedXViewModel and the values that SpeedXUiState derives. The first test runs a real
 * speed test against the local servers, with the locate answer emptied and storage that rejects
 * writes, and advances the paused main looper until the run stops. The others build SpeedXUiState
 * by hand and check how status and filteredHistory follow from the metrics, history, filter and
 * query.
 */
package com.mellevex.pro.viewmodel

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.mellevex.pro.data.LiveMetrics
import com.mellevex.pro.data.NetworkQuality
import com.mellevex.pro.data.TestPhase
import com.mellevex.pro.result
import com.mellevex.pro.withNoServer
import java.time.Duration
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SpeedXViewModelTest {
    @Test
    fun aRunThatThrowsEndsInConnectionFailedWithTheError() {
        val app: Application = ApplicationProvider.getApplicationContext()
        // Storage that refuses writes: saving the result throws.
        val failing = object : Application() {
            override fun getApplicationContext(): Context = object : ContextWrapper(app) {
                override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
                    object : SharedPreferences by app.getSharedPreferences(name, mode) {
                        override fun edit(): SharedPreferences.Editor = throw IllegalStateException("storage full")
                    }
            }
        }
        val viewModel = SpeedXViewModel(failing)
        withNoServer {
            viewModel.startTest()
            // A 30 s wall-clock cap. Each pass moves the looper clock 20 ms, so the run's delays
            // can pass.
            val deadline = System.currentTimeMillis() + 30_000
            while (viewModel.uiState.value.metrics.isRunning && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            }
        }
        val state = viewModel.uiState.value
        assertEquals(listOf(TestPhase.Failed, false), listOf(state.metrics.phase, state.metrics.isRunning))
        // The view model shows its own fixed message, not the text of the storage exception.
        assertEquals("Speed test could not complete. Check your connection and try again.", state.error)
    }

    @Test
    fun statusTakesTheLatestResultElseGradesTheLiveMetrics() {
        // With no history, status grades the live download and ping.
        fun status(download: Double, ping: Double) = SpeedXUiState(metrics = LiveMetrics(downloadMbps = download, pingMs = ping)).status
        // The pairs sit near the grade edges. 81 Mbps at 34 ms is Excellent but 90 Mbps at 40 ms
        // only Good, and 11 Mbps is Fair where 10 Mbps is Poor.
        assertEquals(
            listOf(NetworkQuality.Excellent, NetworkQuality.Good, NetworkQuality.Good, NetworkQuality.Fair, NetworkQuality.Poor),
            listOf(status(81.0, 34.0), status(90.0, 40.0), status(36.0, 10.0), status(11.0, 10.0), status(10.0, 10.0)),
        )
        // Once there is history, the newest result's quality wins, here Fair, even though the live
        // figures alone would grade higher.
        val withHistory = SpeedXUiState(metrics = LiveMetrics(downloadMbps = 90.0, pingMs = 20.0), history = listOf(result(NetworkQuality.Fair)))
        assertEquals(NetworkQuality.Fair, withHistory.status)
    }

    @Test
    fun historyKeepsThePeriodAndMatchesTheQuery() {
        // Today's local midnight, the earliest time that still counts as Today.
        val midnight = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        val weekAgo = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L
        val today = result(NetworkQuality.Good, timestamp = midnight)
        // One millisecond before midnight is yesterday: outside Today but inside Week.
        val yesterday = result(NetworkQuality.Poor, timestamp = midnight - 1)
        // One minute inside the seven-day window; the next result is one minute outside it.
        val inWeek = result(NetworkQuality.Fair, timestamp = weekAgo + 60_000)
        val older = result(NetworkQuality.Excellent, timestamp = weekAgo - 60_000)
        val state = SpeedXUiState(history = listOf(today, yesterday, inWeek, older))
        // The default filter keeps only today's result.
        assertEquals(listOf(today), state.filteredHistory)
        assertEquals(listOf(today, yesterday, inWeek), state.copy(historyFilter = "Week").filteredHistory)
        // A blank query matches everything.
        assertEquals(state.history, state.copy(historyFilter = "All", historyQuery = " ").filteredHistory)
        // Upper-case "POOR" matches the Poor quality, so case is ignored.
        assertEquals(listOf(yesterday), state.copy(historyFilter = "All", historyQuery = "POOR").filteredHistory)
        // Searching by today's date label finds only today's result.
        assertEquals(listOf(today), state.copy(historyFilter = "All", historyQuery = today.dateLabel).filteredHistory)
    }
}
