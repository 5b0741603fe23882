/*
 * Holds the speed test screen's state in one StateFlow and changes it in response to user actions
 * and repository calls. The state starts with the stored history, and then gains a tool snapshot
 * that is loaded once when the view model is created. startTest collects the repository's metrics
 * flow and copies each emission into the state. Every update copies the current state, so fields
 * that an action does not touch keep their values.
 */
package com.mellevex.pro.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mellevex.pro.data.SpeedTestRepository
import com.mellevex.pro.data.SpeedTestResult
import com.mellevex.pro.data.TestPhase
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SpeedXViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = SpeedTestRepository(application.applicationContext)

    /**
     * The history is read synchronously during construction, before any coroutine launches.
     */
    private val _uiState = MutableStateFlow(
        SpeedXUiState(history = repository.history())
    )

    val uiState: StateFlow<SpeedXUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            val snapshot = repository.loadToolSnapshot()
            _uiState.value = _uiState.value.copy(toolSnapshot = snapshot)
        }
    }

    fun startTest() {
        // The call is ignored while the last emitted metrics report a running test.
        if (_uiState.value.metrics.isRunning) return

        viewModelScope.launch {
            try {
                // Each emission replaces the whole metrics value and clears any earlier error. The
                // history is reread from the repository only on a Complete emission, so earlier
                // phases keep showing the previous list.
                repository.runSpeedTest()
                    .collect { metrics ->
                        val history = if (metrics.phase == TestPhase.Complete) {
                            repository.history()
                        } else {
                            _uiState.value.history
                        }

                        _uiState.value = _uiState.value.copy(
                            metrics = metrics,
                            history = history,
                            error = null
                        )
                    }
            } catch (throwable: Throwable) {
                // A cancellation (the view model cleared) passes on. Any other failure clears
                // isRunning so startTest can run again, and marks the phase Failed; other metric
                // fields keep their last emitted values.
                if (throwable is CancellationException) throw throwable
                _uiState.value = _uiState.value.copy(
                    metrics = _uiState.value.metrics.copy(
                        isRunning = false,
                        phase = TestPhase.Failed
                    ),
                    error = "Speed test could not complete. Check your connection and try again."
                )
            }
        }
    }

    /**
     * Passing null clears the selection.
     */
    fun selectResult(result: SpeedTestResult?) {
        _uiState.value = _uiState.value.copy(selectedResult = result)
    }

    fun updateSearch(query: String) {
        _uiState.value = _uiState.value.copy(historyQuery = query)
    }

    fun updateFilter(filter: String) {
        _uiState.value = _uiState.value.copy(historyFilter = filter)
    }

    /**
     * The mode string is stored exactly as given, with no check against known modes.
     */
    fun updateTheme(mode: String) {
        _uiState.value = _uiState.value.copy(themeMode = mode)
    }

    fun exportCsv() {
        viewModelScope.launch {
            // The export gets the full history, because historyQuery and historyFilter are not
            // applied here.
            val exported = repository.exportCsv(_uiState.value.history)
            // A null result from the repository shows the failure message, and the message stays
            // until clearExportMessage runs.
            _uiState.value = _uiState.value.copy(
                exportMessage = if (exported != null) "CSV exported to Downloads" else "Export failed"
            )
        }
    }

    fun exportPdf() {
        viewModelScope.launch {
            // This follows the same path as exportCsv, with a PDF message on success.
            val exported = repository.exportPdf(_uiState.value.history)
            _uiState.value = _uiState.value.copy(
                exportMessage = if (exported != null) "PDF exported to Downloads" else "Export failed"
            )
        }
    }

    fun clearExportMessage() {
        _uiState.value = _uiState.value.copy(exportMessage = null)
    }
}
