/*
 * Holds the speed-test screen state: live metrics, past results, history filters, theme and
 * messages. Display values are derived from these fields. The first history entry drives the
 * quality status, and the filtered history combines a time window with a case-insensitive text
 * search.
 */
package com.mellevex.pro.viewmodel

import com.mellevex.pro.data.LiveMetrics
import com.mellevex.pro.data.NetworkQuality
import com.mellevex.pro.data.NetworkToolSnapshot
import com.mellevex.pro.data.SpeedTestResult
import java.util.Calendar

data class SpeedXUiState(
    val metrics: LiveMetrics = LiveMetrics(),
    val history: List<SpeedTestResult> = emptyList(),
    val selectedResult: SpeedTestResult? = null,
    val toolSnapshot: NetworkToolSnapshot = NetworkToolSnapshot(),
    val historyQuery: String = "",
    val historyFilter: String = "Today",
    val themeMode: String = "Auto",
    val exportMessage: String? = null,
    val error: String? = null
) {
    /**
     * Computed once at construction from the first history entry, so copy() recomputes it. It is
     * null when history is empty.
     */
    val latest: SpeedTestResult? = history.firstOrNull()

    // Falls back to the live metrics when no finished result is available
    val status: NetworkQuality
        get() = latest?.quality ?: when {
            // Example: 90 Mbps at 40 ms ping fails this test and falls through to Good.
            metrics.downloadMbps > 80 && metrics.pingMs < 35 -> NetworkQuality.Excellent
            metrics.downloadMbps > 35 -> NetworkQuality.Good
            metrics.downloadMbps > 10 -> NetworkQuality.Fair
            else -> NetworkQuality.Poor
        }

    val filteredHistory: List<SpeedTestResult>
        get() {
            // The period: "Today" keeps the current calendar day, "Week" the last 7 days, "All" all.
            val start = periodStart()
            return history.filter {
                // A blank query keeps every entry within the period. Otherwise the query must
                // appear in the date, time and quality label joined by spaces.
                it.timestamp >= start && (
                    historyQuery.isBlank() ||
                        "${it.dateLabel} ${it.timeLabel} ${it.quality.label}".lowercase().contains(historyQuery.lowercase())
                    )
            }
        }

    /**
     * "Today" uses midnight in the device's default time zone. Any value other than "Today" or
     * "Week" yields Long.MIN_VALUE, so no timestamp is excluded.
     */
    private fun periodStart(): Long = when (historyFilter) {
        "Today" -> Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        "Week" -> System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L
        else -> Long.MIN_VALUE
    }
}
