/*
 * Renders the whole app UI from the view model's single state flow. SpeedXApp picks the colour
 * scheme from the theme setting, hosts a bottom bar of four tabs and shows one screen inside a
 * scrolling column. Every screen reads the same SpeedXUiState snapshot and sends user actions
 * straight to view-model methods, so the UI keeps no data of its own except the chosen tab. The
 * Speeds, Scores and Value helpers keep the Test tab and the history detail view laid out alike.
 */
package com.mellevex.pro.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mellevex.pro.R
import com.mellevex.pro.data.SpeedTestResult
import com.mellevex.pro.data.TestPhase
import com.mellevex.pro.viewmodel.SpeedXUiState
import com.mellevex.pro.viewmodel.SpeedXViewModel
import kotlinx.coroutines.delay

/**
 * The order here is the bottom bar's order. Each name is also the key that SpeedXApp's when
 * matches, so renaming one here alone would send that tab to the Settings screen through the else
 * branch.
 */
private val screens = listOf(
    "Test" to Icons.Filled.PlayArrow,
    "History" to Icons.Filled.DateRange,
    "Tools" to Icons.Filled.Build,
    "Settings" to Icons.Filled.Settings,
)

@Composable
fun SpeedXApp(viewModel: SpeedXViewModel) {
    // Every new state emission recomposes from here down, so all four screens always draw from one
    // snapshot.
    val state by viewModel.uiState.collectAsState()
    // Only the exact strings "Light" and "Dark" force a mode; "Auto" or any other value follows
    // the system setting.
    val dark = when (state.themeMode) {
        "Light" -> false
        "Dark" -> true
        else -> isSystemInDarkTheme()
    }
    val primary = colorResource(R.color.speedx_primary)
    val background = colorResource(R.color.speedx_background)
    // The dark scheme takes primary and background from resources and uses the background for
    // surfaces too. The light scheme overrides only primary and keeps the Material defaults for
    // everything else.
    val colors = if (dark) darkColorScheme(primary = primary, onPrimary = Color.White, background = background, surface = background) else lightColorScheme(primary = primary)
    // The selected tab lives here rather than in the view model, and rememberSaveable keeps it
    // across activity recreation. A fresh start opens on Test.
    var screen by rememberSaveable { mutableStateOf("Test") }
    MaterialTheme(colorScheme = colors) {
        Scaffold(bottomBar = {
            NavigationBar {
                screens.forEach { (name, icon) ->
                    NavigationBarItem(screen == name, { screen = name }, { Icon(icon, null) }, label = { Text(name) })
                }
            }
        }) { padding ->
            Column(
                Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The screens add their rows straight into this column, so the 8 dp spacing falls
                // between every row and a long screen scrolls as one. "Settings" and any unknown
                // name fall to the else branch.
                when (screen) {
                    "Test" -> TestScreen(state, viewModel)
                    "History" -> HistoryScreen(state, viewModel)
                    "Tools" -> ToolsScreen(state)
                    else -> SettingsScreen(state, viewModel)
                }
            }
        }
    }
}

/**
 * Shows the metrics of the current or last run. The Start button is always enabled, so whether a
 * tap during a run does anything is left to startTest.
 */
@Composable
private fun TestScreen(state: SpeedXUiState, viewModel: SpeedXViewModel) {
    val metrics = state.metrics
    Text(metrics.phase.label, style = MaterialTheme.typography.headlineMedium)
    Text(metrics.message)
    // Progress is passed as a lambda, so the indicator reads it when it draws.
    LinearProgressIndicator({ metrics.progress }, Modifier.fillMaxWidth())
    Speeds(metrics.downloadMbps, metrics.uploadMbps, metrics.pingMs, metrics.jitterMs)
    // status comes from SpeedXUiState: the newest saved result's quality when there is history,
    // and otherwise a grade of the live metrics. With no history and nothing measured it reads
    // Poor.
    Value("Connection status", state.status.label)
    Button(viewModel::startTest) { Text("Start") }
    state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // Scores appear only in the Complete phase and only when a latest result exists, so they
    // vanish as soon as a new run moves the phase on.
    if (metrics.phase == TestPhase.Complete) state.latest?.let { Scores(it) }
}

/**
 * Shows either one selected result in detail or the filtered list. Tapping a row sets
 * selectedResult, and Close passes null to return to the list.
 */
@Composable
private fun HistoryScreen(state: SpeedXUiState, viewModel: SpeedXViewModel) {
    val selected = state.selectedResult
    if (selected != null) {
        Value("Date", selected.dateLabel)
        Value("Time", selected.timeLabel)
        Speeds(selected.downloadMbps, selected.uploadMbps, selected.pingMs, selected.jitterMs)
        Scores(selected)
        Button({ viewModel.selectResult(null) }) { Text("Close") }
    } else {
        // Each keystroke goes to updateSearch. The rows below come from state.filteredHistory,
        // which applies both the query and the period chip.
        OutlinedTextField(state.historyQuery, viewModel::updateSearch, Modifier.fillMaxWidth(), label = { Text("Search date, time or quality") })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chip labels are also the filter values sent to updateFilter, so they must match
            // what filteredHistory compares against.
            listOf("Today", "Week", "All").forEach { FilterChip(state.historyFilter == it, { viewModel.updateFilter(it) }, { Text(it) }) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(viewModel::exportCsv) { Text("Export CSV") }
            Button(viewModel::exportPdf) { Text("Export PDF") }
        }
        // Shows the export message and clears it after 3 s. The effect is keyed on the text and
        // runs only while this list is composed. Opening a detail or switching tabs cancels it,
        // and the message then stays until the list returns and starts a new 3 s wait. Setting an
        // equal text again without clearing it keeps the timer that is already running.
        state.exportMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.primary)
            LaunchedEffect(it) {
                delay(3_000)
                viewModel.clearExportMessage()
            }
        }
        // clickable comes before padding, so the 8 dp vertical padding is part of the tap target.
        state.filteredHistory.forEach { result ->
            Column(Modifier.fillMaxWidth().clickable { viewModel.selectResult(result) }.padding(vertical = 8.dp)) {
                Text("${result.dateLabel} ${result.timeLabel}", fontWeight = FontWeight.Bold)
                // Each number goes through format, so 33.25 Mbps reads "33.3 down".
                Text("${result.downloadMbps.format()} down · ${result.uploadMbps.format()} up · ${result.pingMs.format()} ms · ${result.quality.label}")
            }
        }
    }
}

/**
 * Lists the tools snapshot as label and value rows with no number formatting. Signal, packet loss
 * and stability get a % suffix, the two flags read On or Off, and every other value is shown as it
 * stands.
 */
@Composable
private fun ToolsScreen(state: SpeedXUiState) {
    val tools = state.toolSnapshot
    Value("Wi-Fi", tools.ssid)
    Value("Signal", "${tools.signal}%")
    Value("Channel", "${tools.channel}")
    Value("Frequency", tools.frequency)
    Value("Security", tools.security)
    Value("ISP", tools.isp)
    Value("Public IP", tools.publicIp)
    Value("Local IP", tools.localIp)
    Value("DNS", tools.dns)
    Value("Gateway", tools.gateway)
    Value("Packet loss", "${tools.packetLoss}%")
    Value("DNS response", "${tools.dnsResponseMs} ms")
    Value("Stability", "${tools.stability}%")
    Value("VPN", if (tools.vpnEnabled) "On" else "Off")
    Value("Secure DNS", if (tools.secureDns) "On" else "Off")
    Value("Security score", "${tools.securityScore}")
}

/**
 * The chip labels are the exact theme strings that SpeedXApp matches, so "Auto" falls through to
 * the system theme.
 */
@Composable
private fun SettingsScreen(state: SpeedXUiState, viewModel: SpeedXViewModel) {
    Text("Theme: ${state.themeMode}", style = MaterialTheme.typography.titleMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("Auto", "Light", "Dark").forEach { FilterChip(state.themeMode == it, { viewModel.updateTheme(it) }, { Text(it) }) }
    }
}

/**
 * Shared by the Test tab and the history detail view, so both show the four figures the same way,
 * each to one decimal.
 */
@Composable
private fun Speeds(download: Double, upload: Double, ping: Double, jitter: Double) {
    Value("Download", "${download.format()} Mbps")
    Value("Upload", "${upload.format()} Mbps")
    Value("Ping", "${ping.format()} ms")
    Value("Jitter", "${jitter.format()} ms")
}

/**
 * Scores are shown as plain integers, with no range or unit added.
 */
@Composable
private fun Scores(result: SpeedTestResult) {
    Value("Health score", "${result.healthScore}")
    Value("Quality", result.quality.label)
    Value("Gaming", "${result.gamingScore}")
    Value("Streaming", "${result.streamingScore}")
    Value("Video call", "${result.videoCallScore}")
    Value("Browsing", "${result.browsingScore}")
    Value("Remote work", "${result.remoteWorkScore}")
}

/**
 * SpaceBetween pushes the label to the left edge and the bold value to the right edge of a
 * full-width row.
 */
@Composable
private fun Value(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label)
        Text(value, fontWeight = FontWeight.Bold)
    }
}

/**
 * Formats to one decimal, rounding half up, so 9.96 gives "10.0". It uses the default locale, so a
 * locale with a comma decimal separator shows "22,2".
 */
private fun Double.format(): String = "%.1f".format(this)
