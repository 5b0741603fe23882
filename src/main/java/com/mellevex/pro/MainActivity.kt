/*
 * Hosts the Compose UI in a single activity that draws edge to edge and receives the view model
 * from the activity's view model provider.
 */
package com.mellevex.pro

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.mellevex.pro.ui.SpeedXApp
import com.mellevex.pro.viewmodel.SpeedXViewModel

class MainActivity : ComponentActivity() {
    /**
     * Scoped to the activity, so it survives configuration changes.
     */
    private val viewModel: SpeedXViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            SpeedXApp(viewModel = viewModel)
        }
    }
}
