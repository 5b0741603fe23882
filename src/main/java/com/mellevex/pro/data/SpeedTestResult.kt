/*
 * Records one finished speed test: its measured rates, latency figures and per-activity scores. It
 * converts to and from a JSONObject for storage. toJson writes each property under its own name,
 * and fromJson reads the same keys back, so the two must change together. The date and time labels
 * are derived from the timestamp each time they are read.
 */
package com.mellevex.pro.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

data class SpeedTestResult(
    val id: String = UUID.randomUUID().toString(),
    val timestamp: Long = System.currentTimeMillis(),
    val downloadMbps: Double,
    val uploadMbps: Double,
    val pingMs: Double,
    val jitterMs: Double,
    val healthScore: Int,
    val gamingScore: Int,
    val streamingScore: Int,
    val videoCallScore: Int,
    val browsingScore: Int,
    val remoteWorkScore: Int,
    val quality: NetworkQuality,
) {
    /**
     * A new formatter is built on every read using the default locale, so nothing is cached
     * between calls.
     */
    val dateLabel: String
        get() = SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(Date(timestamp))

    /**
     * Uses a 12-hour clock with an AM/PM marker, in the default time zone.
     */
    val timeLabel: String
        get() = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(timestamp))

    /**
     * The quality is stored by enum constant name, so renaming a NetworkQuality constant makes
     * older stored results unreadable.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("timestamp", timestamp)
        .put("downloadMbps", downloadMbps)
        .put("uploadMbps", uploadMbps)
        .put("pingMs", pingMs)
        .put("jitterMs", jitterMs)
        .put("healthScore", healthScore)
        .put("gamingScore", gamingScore)
        .put("streamingScore", streamingScore)
        .put("videoCallScore", videoCallScore)
        .put("browsingScore", browsingScore)
        .put("remoteWorkScore", remoteWorkScore)
        .put("quality", quality.name)

    companion object {
        // Stored id and timestamp replace the generated defaults, so a reloaded result keeps its
        // identity. Throws JSONException on a missing key or a value that cannot be coerced. An
        // unknown quality name makes valueOf throw IllegalArgumentException instead.
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): SpeedTestResult = SpeedTestResult(
            id = json.getString("id"),
            timestamp = json.getLong("timestamp"),
            downloadMbps = json.getDouble("downloadMbps"),
            uploadMbps = json.getDouble("uploadMbps"),
            pingMs = json.getDouble("pingMs"),
            jitterMs = json.getDouble("jitterMs"),
            healthScore = json.getInt("healthScore"),
            gamingScore = json.getInt("gamingScore"),
            streamingScore = json.getInt("streamingScore"),
            videoCallScore = json.getInt("videoCallScore"),
            browsingScore = json.getInt("browsingScore"),
            remoteWorkScore = json.getInt("remoteWorkScore"),
            quality = NetworkQuality.valueOf(json.getString("quality")),
        )
    }
}
