/*
 * Shared test helpers: a fixed result to save or compare, and scoped system-property overrides
 * that point the app at the local servers.
 */
package com.mellevex.pro

import com.mellevex.pro.data.NetworkQuality
import com.mellevex.pro.data.SpeedTestResult
import stubs.StubServers

/** A result whose fields all differ, so that a value read under the wrong key shows. */
fun result(quality: NetworkQuality, downloadMbps: Double = 50.0, timestamp: Long = System.currentTimeMillis()) = SpeedTestResult(
    timestamp = timestamp, downloadMbps = downloadMbps, uploadMbps = 10.0, pingMs = 20.0, jitterMs = 2.0, healthScore = 60,
    gamingScore = 70, streamingScore = 80, videoCallScore = 50, browsingScore = 66, remoteWorkScore = 40, quality = quality,
)

/** Runs block with the system property name set to value, then sets it back. */
fun <T> withProperty(name: String, value: String, block: () -> T): T {
    // The old value must exist. System.setProperty throws on a null value, so restoring a property
    // that was never set fails.
    val old = System.getProperty(name)
    System.setProperty(name, value)
    try {
        return block()
    } finally {
        System.setProperty(name, old)
    }
}

/** Runs block with the locate service answering no server. */
fun <T> withNoServer(block: () -> T): T =
    withProperty("speedx.locate", System.getProperty("speedx.base") + StubServers.NO_SERVER_PATH, block)
