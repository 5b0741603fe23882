package com.mellevex.pro

import com.mellevex.pro.data.NetworkQuality
import com.mellevex.pro.data.SpeedTestResult
import stubs.StubServers

/** A result whose fields all differ, so that a value read under the wrong key shows. */
fun result(quality: NetworkQuality, downloadMbps: Double = 50.0, timestamp: Long = System.currentTimeMillis()) = SpeedTestResult(
    timestamp = timestamp, downloadMbps = downloadMbps, uploadMbps = 10.0, pingMs = 20.0, jitterMs = 2.0, healthScore = 60,
    gamingScore = 70, streamingScore = 80, videoCallScore = 50, browsingScore = 66, remoteWorkScore = 40, quality = quality,
)

/** Runs block with the locate service answering no server, then points the app back at the stand-in's server. */
fun <T> withNoServer(block: () -> T): T {
    val base = System.getProperty("speedx.base")
    System.setProperty("speedx.locate", base + StubServers.NO_SERVER_PATH)
    try {
        return block()
    } finally {
        System.setProperty("speedx.locate", base + StubServers.LOCATE_PATH)
    }
}
