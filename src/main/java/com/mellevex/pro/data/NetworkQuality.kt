/*
 * Four quality grades, each carrying a display label equal to its name.
 */
package com.mellevex.pro.data

enum class NetworkQuality(val label: String) {
    Excellent("Excellent"),
    Good("Good"),
    Fair("Fair"),
    Poor("Poor")
}
