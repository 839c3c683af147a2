package com.welvenix.app.core.ui

import androidx.compose.ui.graphics.Color

/**
 * ARGB literals with alpha FF, so every color is opaque; WelveNixTheme maps them into Material
 * roles.
 */
object WelveNixColors {
    val Background = Color(0xFFFBF8F6)
    val Surface = Color(0xFFFFFFFF)
    val SurfaceSoft = Color(0xFFF7F3F1)
    val Text = Color(0xFF1B1B1E)
    val Muted = Color(0xFF828087)
    val Pink = Color(0xFFFF2B5C)
    val PinkSoft = Color(0xFFFFE9EE)
    val Orange = Color(0xFFFF9500)
    val Blue = Color(0xFF2878FF)
    val Green = Color(0xFF24B966)
    val Purple = Color(0xFF8A4DDB)
    val Border = Color(0xFFEAE5E2)
}
