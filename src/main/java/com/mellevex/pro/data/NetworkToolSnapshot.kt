/*
 * Holds one immutable picture of Wi-Fi link details, addressing and diagnostic scores, with every
 * field defaulted so the type can be built with no arguments.
 */
package com.mellevex.pro.data

/**
 * Changed views come from copy(); no range checks are applied to signal, stability or score
 * values.
 */
data class NetworkToolSnapshot(
    val ssid: String = "SpeedX Studio WiFi",
    val signal: Int = 86,
    val channel: Int = 44,
    val frequency: String = "5 GHz",
    val security: String = "WPA3",
    val isp: String = "Detected automatically",
    val publicIp: String = "Unavailable until diagnostics run",
    val localIp: String = "192.168.1.24",
    val dns: String = "1.1.1.1",
    val gateway: String = "192.168.1.1",
    val packetLoss: Int = 0,
    val dnsResponseMs: Int = 24,
    val stability: Int = 94,
    val vpnEnabled: Boolean = false,
    val secureDns: Boolean = true,
    val securityScore: Int = 88,
)
