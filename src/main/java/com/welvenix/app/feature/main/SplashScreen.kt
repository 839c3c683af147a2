/*
 * Shows a full-screen, centred WelveNix wordmark above a spinning progress indicator in the brand
 * pink; it takes no parameters and holds no state, so it stays on screen until the caller stops
 * composing it.
 */
package com.welvenix.app.feature.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welvenix.app.core.ui.WelveNixColors

/** 启动页：恢复登录状态期间显示。 */
@Composable
fun SplashScreen() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("WelveNix", fontSize = 34.sp, fontWeight = FontWeight.Black, color = WelveNixColors.Pink)
        // The indicator spins without a set progress because it has no progress value; the 24 dp
        // top padding separates it from the wordmark.
        CircularProgressIndicator(Modifier.padding(top = 24.dp), color = WelveNixColors.Pink)
    }
}
