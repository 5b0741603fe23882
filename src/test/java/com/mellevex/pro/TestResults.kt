package com.mellevex.pro

import com.mellevex.pro.data.NetworkQuality
import com.mellevex.pro.data.SpeedTestResult

/** A result whose fields all differ, so that a value read under the wrong key shows. */
fun result(quality: NetworkQuality, downloadMbps: Double = 50.0, timestamp: Long = System.currentTimeMillis()) = SpeedTestResult(
    timestamp = timestamp, downloadMbps = downloadMbps, uploadMbps = 10.0, pingMs = 20.0, jitterMs = 2.0, healthScore = 60,
    gamingScore = 70, streamingScore = 80, videoCallScore = 50, browsingScore = 66, remoteWorkScore = 40, quality = quality,
)
