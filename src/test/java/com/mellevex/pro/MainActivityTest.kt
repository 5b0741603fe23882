/*
 * Drives the whole app through MainActivity under Robolectric. Each test may seed history through
 * HistoryStore, then launches the activity, taps through the Compose tree and checks what the
 * screens show, what was saved and what was exported. The main looper is paused, so the helpers
 * move its clock by hand: they idle it after close and advance it in 20 ms steps while waiting for
 * text. Network calls go to the servers named by the speedx.base and speedx.locate properties, and
 * exported files are read back from MediaStore Downloads.
 */
package com.mellevex.pro

import android.app.Application
import android.content.ContentUris
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.mellevex.pro.data.HistoryStore
import com.mellevex.pro.data.NetworkQuality
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The rule is empty because ActivityScenario starts the activity; the rule only finds the
     * composition that the activity sets up.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Null until launch. It is kept so that close, and the next launch, can destroy the running
     * activity.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /** Starts the app anew: a new activity, so a new view model that reads the saved history. */
    private fun launch() {
        // Closing first means that a second launch in one test destroys the old activity before a
        // new one reads the stored history.
        close()
        // androidx caches the first Application it is given; Robolectric gives each test a new one.
        ReflectionHelpers.setStaticField(AndroidViewModelFactory::class.java, "_instance", null)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Destroys the activity, and runs the work that this leaves on the main looper. */
    @After
    fun close() {
        scenario?.close()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Matches substrings and returns a Boolean instead of failing, so a row can be found by part
     * of its text, such as "33.3 down".
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Moves the paused main looper's clock too, so that the run's delays pass. */
    private fun waitFor(text: String, timeoutMs: Long = 5_000) = compose.waitUntil(timeoutMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        shown(text)
    }

    /**
     * Writes straight to storage before launch, so the view model that launch creates finds the
     * result on its first read.
     */
    private fun save(downloadMbps: Double, quality: NetworkQuality, timestamp: Long = System.currentTimeMillis()) =
        result(quality, downloadMbps, timestamp).also { HistoryStore(app).save(it) }

    /**
     * Reads the Downloads item with id 1. This assumes the export is the first item inserted into
     * this test's MediaStore.
     */
    private fun exported() = app.contentResolver.openInputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1))!!.use { it.readBytes() }

    @Test
    fun opensIdleAndSwitchesTheme() {
        launch()
        compose.onNodeWithText("Ready").assertExists()
        compose.onNodeWithText("Tap start to scan your connection").assertExists()
        compose.onNodeWithText("Connection status").assertExists()
        // With no history and nothing measured, the live grade is Poor.
        compose.onNodeWithText("Poor").assertExists()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Theme: Auto").assertExists()
        compose.onNodeWithText("Dark").performClick()
        compose.onNodeWithText("Theme: Dark").assertExists()
    }

    @Test
    fun runsOneSpeedTestAndSavesItsResult() {
        launch()
        compose.onNodeWithText("Start").performClick()
        // A second tap while the run goes on starts nothing.
        compose.onNodeWithText("Start").performClick()
        // About 13 s: the download ends when the server closes it (2 s), then the 10 s upload.
        waitFor("Results Ready", 25_000)
        // Time enough for a second run, had one started, to save its result too.
        Thread.sleep(1_000)
        // Lets the looper run whatever was posted to the main thread during the sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.onNodeWithText("Health score").assertExists()
        compose.onNodeWithText("Remote work").assertExists()
        // single fails if the second tap had started a run that also saved a result.
        val saved = HistoryStore(app).load().single()
        assertTrue(saved.downloadMbps > 0 && saved.uploadMbps > 0)
    }

    @Test
    fun toolsShowThePublicIpThatTheServerSaw() {
        launch()
        compose.onNodeWithText("Tools").performClick()
        waitFor("127.0.0.1")
        // No tools field fell back to its unavailable text.
        compose.onAllNodesWithText("Unavailable", substring = true).assertCountEquals(0)
    }

    @Test
    fun historyFiltersSearchesShowsDetailsAndOutlivesTheActivity() {
        // Ten days back lies outside both Today and Week, so only All lists this result.
        save(11.1, NetworkQuality.Good, System.currentTimeMillis() - 10 * 24 * 60 * 60 * 1000L)
        save(22.2, NetworkQuality.Poor)
        save(33.3, NetworkQuality.Excellent)
        launch()
        // A second launch brings a new view model, so the rows below must come from storage.
        launch()
        compose.onNodeWithText("History").performClick()
        // The default filter is Today, which hides the ten-day-old result.
        assertEquals(listOf(true, true, false), listOf(shown("33.3 down"), shown("22.2 down"), shown("11.1 down")))
        compose.onNodeWithText("All").performClick()
        assertTrue(shown("11.1 down"))
        compose.onNodeWithText("Week").performClick()
        assertEquals(listOf(true, false), listOf(shown("33.3 down"), shown("11.1 down")))
        // Lower-case "poor" still finds the Poor result, so the match ignores case.
        compose.onNodeWithText("Search date, time or quality").performTextInput("poor")
        assertEquals(listOf(false, true), listOf(shown("33.3 down"), shown("22.2 down")))
        compose.onNodeWithText("Search date, time or quality").performTextClearance()
        assertEquals(listOf(true, true), listOf(shown("33.3 down"), shown("22.2 down")))
        compose.onNodeWithText("22.2 down", substring = true).performClick()
        // The detail view shows the download through Speeds, as "22.2 Mbps".
        compose.onNodeWithText("22.2 Mbps").assertExists()
        compose.onNodeWithText("Video call").assertExists()
        // Close sits below the scores in the scrolling column, so it is scrolled into view before
        // the click.
        compose.onNodeWithText("Close").performScrollTo().performClick()
        assertTrue(shown("33.3 down"))
    }

    @Test
    fun exportsHistoryAsCsv() {
        save(22.2, NetworkQuality.Poor)
        save(33.3, NetworkQuality.Excellent)
        launch()
        compose.onNodeWithText("History").performClick()
        compose.onNodeWithText("Export CSV").performClick()
        waitFor("CSV exported to Downloads")
        // The message clears itself about 3 s after it appears.
        compose.waitUntil(10_000) { !shown("CSV exported to Downloads") }
        val rows = String(exported()).trim().lines()
        assertEquals("Date,Time,Download Mbps,Upload Mbps,Ping ms,Jitter ms,Health Score,Quality", rows[0])
        // Expects three rows, the header and two results. Once quoted fields are removed, so that
        // commas inside quotes don't split a field, each result row has eight fields.
        assertEquals(listOf(3, 8, 8), listOf(rows.size) + rows.drop(1).map { it.replace(Regex("\"[^\"]*\""), "").split(",").size })
        // Rows are newest first, and 33.3 was saved last. The tail values are the fixed upload,
        // ping, jitter and health score that result sets.
        assertTrue(rows[1].endsWith(",33.3,10.0,20.0,2.0,60,Excellent") && rows[2].endsWith(",22.2,10.0,20.0,2.0,60,Poor"))
    }

    @Test
    fun exportsHistoryAsPdf() {
        val results = listOf(save(22.2, NetworkQuality.Poor), save(33.3, NetworkQuality.Excellent))
        launch()
        compose.onNodeWithText("History").performClick()
        compose.onNodeWithText("Export PDF").performClick()
        waitFor("PDF exported to Downloads")
        // The PDF bytes come from ShadowPdfDocument and are read back as text with PDFBox.
        val text = Loader.loadPDF(exported()).use { PDFTextStripper().getText(it) }
        assertTrue(text.contains("SpeedX Pro Results"))
        results.forEach {
            assertTrue(text.contains("${it.dateLabel} ${it.timeLabel}"))
            // Checks each result's line: its download to one decimal, then the fixed 10.0 upload
            // and 20.0 ms ping.
            assertTrue(text.contains("${"%.1f".format(it.downloadMbps)} down  10.0 up  20.0 ms"))
        }
    }
}
