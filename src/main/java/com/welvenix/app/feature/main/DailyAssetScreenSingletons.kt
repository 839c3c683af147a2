/*
 * Each composable lambda here is an object property, so it is built once and callers get the same
 * instance on every composition instead of a new lambda each time.
 */
package com.welvenix.app.feature.main

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welvenix.app.core.ui.WelveNixColors

// Shared, state-free composable lambdas used by the daily asset screen.
internal object DailyAssetScreenSingletons {

    /**
     * AutoMirrored flips the arrow in right-to-left layouts.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "\u8fd4\u56de")
    }

    /**
     * Tinted with WelveNixColors.Muted instead of the default content colour.
     */
    val removeSelectionIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Delete, contentDescription = "\u5220\u9664", tint = WelveNixColors.Muted)
    }

    val noteLabel: @Composable () -> Unit = {
        Text("\u5907\u6ce8\uff08\u53ef\u9009\uff0c\u5c06\u5e94\u7528\u5230\u672c\u6b21\u6240\u6709\u7d20\u6750\uff09")
    }

    /**
     * Its LazyItemScope receiver lets it be passed directly as item content in a lazy list, adding
     * a fixed 24 dp of empty height.
     */
    val bottomSpacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
