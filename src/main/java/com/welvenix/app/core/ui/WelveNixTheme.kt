/*
 * Wraps content in a Material 3 theme built from the WelveNix palette, so composables reading
 * MaterialTheme.colorScheme get the brand colors.
 */
package com.welvenix.app.core.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here, such as tertiary or onSecondary, keep the lightColorScheme defaults; error
 * is the only color given inline rather than taken from WelveNixColors.
 */
private val LightColors = lightColorScheme(
    primary = WelveNixColors.Pink,
    onPrimary = Color.White,
    primaryContainer = WelveNixColors.PinkSoft,
    onPrimaryContainer = WelveNixColors.Text,
    secondary = WelveNixColors.Orange,
    background = WelveNixColors.Background,
    onBackground = WelveNixColors.Text,
    surface = WelveNixColors.Surface,
    onSurface = WelveNixColors.Text,
    surfaceVariant = WelveNixColors.SurfaceSoft,
    onSurfaceVariant = WelveNixColors.Muted,
    error = Color(0xFFD92D4A),
    outline = WelveNixColors.Border,
)

// Only a light scheme exists; darkTheme does not change the colors.
@Composable
fun WelveNixTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Passing MaterialTheme.typography reuses the enclosing theme's typography, or the Material
    // default at top level, so only colors are customized.
    MaterialTheme(
        colorScheme = LightColors,
        typography = MaterialTheme.typography,
        content = content,
    )
}
