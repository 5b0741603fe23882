/*
 * Names the stages of a speed test run, each paired with a short display label.
 */
package com.mellevex.pro.data

enum class TestPhase(val label: String) {
    Idle("Ready"),
    Discovering("Finding Best Server"),
    Latency("Latency Test"),
    Download("Download Test"),
    Upload("Upload Test"),
    Analyzing("Generating Results"),
    Complete("Results Ready"),
    Failed("Connection Failed"),
}
