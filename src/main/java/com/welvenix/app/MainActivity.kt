package com.welvenix.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.welvenix.app.core.ui.WelveNixTheme

class MainActivity : ComponentActivity() {
    /**
     * The factory lambda runs only when the ViewModel is first created, not on every access.
     */
    private val viewModel: AppViewModel by viewModels {
        // This cast fails unless the running Application is WelveNixApplication.
        val container = (application as WelveNixApplication).container
        AppViewModelFactory(container)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the Compose content is laid out edge to edge.
        enableEdgeToEdge()
        setContent {
            WelveNixTheme {
                WelveNixRoot(viewModel)
            }
        }
    }
}
