/*
 * Keeps past speed test results, newest first, as one JSON array string in private shared
 * preferences, and rewrites the whole array on each save.
 */
package com.mellevex.pro.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

class HistoryStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("speedx_history", Context.MODE_PRIVATE)

    fun load(): List<SpeedTestResult> {
        val raw = prefs.getString(KEY_RESULTS, "[]").orEmpty()
        // A parse failure in any single entry makes the whole load return an empty list.
        return runCatching {
            val array = JSONArray(raw)
            List(array.length()) { index -> SpeedTestResult.fromJson(array.getJSONObject(index)) }
        }.getOrDefault(emptyList())
    }

    fun save(result: SpeedTestResult) {
        val updated = listOf(result) + load()
        val array = JSONArray()
        // The new result is prepended first, so trimming to 100 drops the oldest entries.
        updated.take(100).forEach { array.put(it.toJson()) }
        prefs.edit().putString(KEY_RESULTS, array.toString()).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY_RESULTS).apply()
    }

    private companion object {
        const val KEY_RESULTS = "results"
    }
}
