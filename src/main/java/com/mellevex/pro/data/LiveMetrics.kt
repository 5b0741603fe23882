/*
 * Snapshot of a test's phase, progress, speeds and latencies, whose defaults describe the idle
 * state.
 */
package com.mellevex.pro.data

data class LiveMetrics(
    val phase: TestPhase = TestPhase.Idle,
    val progress: Float = 0f,
    val downloadMbps: Double = 0.0,
    val uploadMbps: Double = 0.0,
    val pingMs: Double = 0.0,
    val jitterMs: Double = 0.0,
    val message: String = "Tap start to scan your connection",
    val isRunning: Boolean = false
)
