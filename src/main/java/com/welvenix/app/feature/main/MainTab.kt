/*
 * Defines the four main tabs in declaration order, each pairing a Chinese display label with a
 * rounded Material icon.
 */
package com.welvenix.app.feature.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.SmartDisplay
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The order of the entries sets their ordinals and the order in which values() lists them.
 */
internal enum class MainTab(val label: String, val icon: ImageVector) {
    Dashboard("工作台", Icons.Rounded.Home),
    Scripts("脚本", Icons.Rounded.Description),
    Deliveries("成片", Icons.Rounded.SmartDisplay),
    Profile("我的", Icons.Rounded.Person),
}
