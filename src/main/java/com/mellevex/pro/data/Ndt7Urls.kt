/*
 * Download and upload endpoint URLs, plus a server location that defaults to empty.
 */
package com.mellevex.pro.data

data class Ndt7Urls(
    val download: String,
    val upload: String,
    val city: String = "",
    val country: String = ""
)
