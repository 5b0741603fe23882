package com.mellevex.pro.data

/**
 * Private at top level, so it is visible only inside this file.
 */
private data class ThroughputSample(
    val mbps: Double,
    val progress: Float,
)
