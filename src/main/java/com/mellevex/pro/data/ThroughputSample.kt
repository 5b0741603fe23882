package com.mellevex.pro.data

/**
 * Internal, so it is visible only inside this module.
 */
internal data class ThroughputSample(
    val mbps: Double,
    val progress: Float,
)
