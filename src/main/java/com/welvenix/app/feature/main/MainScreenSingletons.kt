/*
 * Holds the main screen's fixed pieces of Compose content as lambdas stored in one object, so each
 * lambda is created once and the same instance is passed in on every recomposition. Items with a
 * LazyItemScope receiver fill lazy-list item slots; those with a RowScope receiver fill button
 * content rows.
 */
package com.welvenix.app.feature.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.DeleteForever
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object MainScreenSingletons {
    /**
     * Dashboard, scripts and deliveries each get their own loading item, even though all three
     * currently render the same LoadingBlock.
     */
    val dashboardLoadingItem: @Composable LazyItemScope.() -> Unit = { LoadingBlock() }
    /**
     * The icon has a null contentDescription because the label beside it already names the action;
     * 5dp start padding separates the two.
     */
    val uploadDailyAssetsButton: @Composable RowScope.() -> Unit = { Icon(Icons.Rounded.AddPhotoAlternate, null); Text("上传日常素材", Modifier.padding(start = 5.dp), fontSize = 12.sp) }
    val supportButton: @Composable RowScope.() -> Unit = { Icon(Icons.Rounded.SupportAgent, null); Text("专属客服", Modifier.padding(start = 5.dp), fontSize = 12.sp) }
    /**
     * The four 8dp bottom spacers are identical but kept as separate values per list, so one can
     * be changed without affecting the others.
     */
    val dashboardBottomSpacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(8.dp)) }
    val scriptsLoadingItem: @Composable LazyItemScope.() -> Unit = { LoadingBlock() }
    val emptyScriptsItem: @Composable LazyItemScope.() -> Unit = { EmptyState("暂时没有脚本", "新脚本指派后会出现在这里") }
    val scriptsBottomSpacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(8.dp)) }
    val deliveriesLoadingItem: @Composable LazyItemScope.() -> Unit = { LoadingBlock() }
    val emptyVideosItem: @Composable LazyItemScope.() -> Unit = { EmptyState("暂时没有成片", "交付完成后会出现在这里") }
    val deliveriesBottomSpacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(8.dp)) }
    val accountPageHeaderItem: @Composable LazyItemScope.() -> Unit = { PageHeader("账号与服务", "我的") }
    /**
     * The account buttons use 8dp padding and default text size, unlike the 12sp, 5dp dashboard
     * buttons.
     */
    val logoutButton: @Composable RowScope.() -> Unit = { Icon(Icons.AutoMirrored.Rounded.Logout, contentDescription = null); Text("退出登录", modifier = Modifier.padding(start = 8.dp), fontWeight = FontWeight.Bold) }
    /**
     * Adds 10dp between the logout and delete-account actions.
     */
    val accountActionsSpacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(10.dp)) }
    val deleteAccountButton: @Composable RowScope.() -> Unit = { Icon(Icons.Rounded.DeleteForever, contentDescription = null); Text("永久删除账号", modifier = Modifier.padding(start = 8.dp)) }
    val accountBottomSpacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(8.dp)) }
    val retryButton: @Composable RowScope.() -> Unit = { Text("重试") }
    /**
     * Has no receiver, so it fits plain () -> Unit icon slots; it passes a content description
     * because no visible text accompanies it.
     */
    val retryIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Refresh, "重试") }
}
