/*
 * Builds the signed-in main screen from state passed in by the caller and sends every user action
 * back through the callback parameters. A workspace snapshot feeds the four tabs, while the
 * selected tab and the open flags of the sheets, the dialog and the daily asset screen are local
 * saveable state. Full-screen screens are stacked in one Box after the Scaffold, so each later
 * child draws over the earlier ones: daily assets, script detail, delivery detail, shooting, the
 * operation banner and, last, the announcement. The support, help, notification and delete sheets
 * are composed after that Box and open only through the local flags.
 */
package com.welvenix.app.feature.main

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welvenix.app.DeliveryDetailUiState
import com.welvenix.app.OperationUiState
import com.welvenix.app.ScriptDetailUiState
import com.welvenix.app.WorkspaceUiState
import com.welvenix.app.core.ui.WelveNixColors
import com.welvenix.app.feature.shoot.ShootingScreen
import com.welvenix.app.model.AppAnnouncement
import com.welvenix.app.model.DeliveryRow
import com.welvenix.app.model.ScriptCardModel
import com.welvenix.app.model.ScriptSegmentRow
import com.welvenix.app.model.ShootDraft
import com.welvenix.app.model.SupportCardConfig
import com.welvenix.app.model.UploadUiState
import com.welvenix.app.model.UserProfile
import java.io.File

/** 登录后的主界面：四个底部标签页，以及客服、帮助、消息、删除账号弹层和公告遮罩。 */
@Composable
fun MainScreen(
    profile: UserProfile,
    workspace: WorkspaceUiState,
    scriptDetail: ScriptDetailUiState,
    deliveryDetail: DeliveryDetailUiState,
    shootDraft: ShootDraft?,
    uploadState: UploadUiState,
    dailyAssetState: UploadUiState,
    supportCard: SupportCardConfig?,
    announcement: AppAnnouncement?,
    operation: OperationUiState,
    onRefresh: () -> Unit,
    onOpenScriptDetail: (ScriptCardModel) -> Unit,
    onRetryScriptDetail: () -> Unit,
    onCloseScriptDetail: () -> Unit,
    onSaveScriptCopy: (String, List<ScriptSegmentRow>) -> Unit,
    onStartShooting: () -> Unit,
    onMoveShootSegment: (Int) -> Unit,
    onJumpShootSegment: (Int) -> Unit,
    onAddShootTake: (File, Double) -> Unit,
    onDiscardLatestShootTake: () -> Unit,
    onCloseShooting: () -> Unit,
    onSubmitShoot: () -> Unit,
    onResetShootUploadState: () -> Unit,
    onOpenDeliveryDetail: (DeliveryRow, Boolean) -> Unit,
    onRetryDeliveryDetail: () -> Unit,
    onCloseDeliveryDetail: () -> Unit,
    onSaveDeliveryToGallery: () -> Unit,
    onMarkDeliveryPublished: () -> Unit,
    onUploadDailyAssets: (List<Uri>, String) -> Unit,
    onResetDailyAssetState: () -> Unit,
    onBeginDailyAssetSession: () -> Unit,
    onEndDailyAssetSession: () -> Unit,
    onMarkNotificationRead: (String) -> Unit,
    onMarkAllNotificationsRead: () -> Unit,
    onDismissAnnouncement: () -> Unit,
    onDeleteAccount: () -> Unit,
    onDismissOperation: () -> Unit,
    onLogout: () -> Unit,
) {
    // rememberSaveable keeps the selected tab and the local open flags across configuration
    // changes and saved-state restoration.
    var tab by rememberSaveable { mutableStateOf(MainTab.Dashboard) }
    var supportOpen by rememberSaveable { mutableStateOf(false) }
    var faqOpen by rememberSaveable { mutableStateOf(false) }
    var notificationsOpen by rememberSaveable { mutableStateOf(false) }
    var deleteOpen by rememberSaveable { mutableStateOf(false) }
    // Opened by "上传日常素材"; the daily asset screen reads it.
    var dailyAssetsOpen by rememberSaveable { mutableStateOf(false) }
    // Loading and Failed keep the last snapshot, so old data stays on screen.
    val snapshot = when (workspace) {
        is WorkspaceUiState.Ready -> workspace.snapshot
        is WorkspaceUiState.Loading -> workspace.previous
        is WorkspaceUiState.Failed -> workspace.previous
        WorkspaceUiState.Idle -> null
    }
    // The spinner shows only on a first load, when there is nothing to display yet; a reload that
    // still has the previous snapshot keeps the lists visible. In Idle, snapshot is null and
    // loading is false, so the lists are empty and no spinner appears.
    val loading = snapshot == null && workspace is WorkspaceUiState.Loading
    // orEmpty lets the tabs read these lists without null checks while no snapshot exists.
    val scripts = snapshot?.scripts.orEmpty()
    val deliveries = snapshot?.deliveries.orEmpty()
    val notifications = snapshot?.notifications.orEmpty()
    // Every non-idle operation carries a message; Idle maps to null, which hides the top banner
    // further down.
    val operationMessage = when (operation) {
        is OperationUiState.Loading -> operation.message
        is OperationUiState.Success -> operation.message
        is OperationUiState.Failed -> operation.message
        OperationUiState.Idle -> null
    }
    val listModifier = Modifier.fillMaxSize()
    val listPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)

    Box(Modifier.fillMaxSize()) {
        Scaffold(
            containerColor = WelveNixColors.Background,
            bottomBar = {
                NavigationBar(containerColor = Color.White) {
                    // The order of the bottom bar follows MainTab.entries, and tapping an item
                    // only changes the local tab.
                    MainTab.entries.forEach { item ->
                        NavigationBarItem(
                            selected = tab == item,
                            onClick = { tab = item },
                            icon = { Icon(item.icon, contentDescription = null) },
                            label = { Text(item.label) },
                        )
                    }
                }
            },
        ) { insets ->
            Column(Modifier.fillMaxSize().padding(insets)) {
                // The failure banner sits above whichever tab is open. Because Failed keeps the
                // previous snapshot, the old content stays visible below it, and the retry button
                // calls onRefresh.
                if (workspace is WorkspaceUiState.Failed) {
                    Row(
                        Modifier.fillMaxWidth().background(WelveNixColors.PinkSoft).padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(workspace.message, Modifier.weight(1f), color = WelveNixColors.Pink, fontSize = 13.sp)
                        TextButton(onClick = onRefresh, content = MainScreenSingletons.retryButton)
                    }
                }
                when (tab) {
                    MainTab.Dashboard -> LazyColumn(listModifier, contentPadding = listPadding, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        item {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    // Until a snapshot arrives, the profile's display name is
                                    // shown in place of the merchant name.
                                    Text(snapshot?.dashboard?.merchantName ?: profile.displayName, fontSize = 22.sp, fontWeight = FontWeight.Black)
                                    snapshot?.let { Text("积分 ${it.dashboard.points}", color = WelveNixColors.Muted, fontSize = 13.sp) }
                                }
                                TextButton(onClick = { notificationsOpen = true }) {
                                    Icon(Icons.Rounded.Notifications, contentDescription = null)
                                    // Counts the notifications whose readAt is null; with no
                                    // snapshot the list is empty, so this reads 0 条未读.
                                    Text("${notifications.count { it.readAt == null }} 条未读", Modifier.padding(start = 4.dp), fontSize = 12.sp)
                                }
                                // The refresh icon and the failure banner's retry button both call
                                // onRefresh.
                                IconButton(onClick = onRefresh, content = MainScreenSingletons.retryIcon)
                            }
                        }
                        // Shown only on a first load, following the loading rule above.
                        if (loading) item(content = MainScreenSingletons.dashboardLoadingItem)
                        // The three counters appear only once a dashboard summary exists.
                        snapshot?.dashboard?.let { summary ->
                            item {
                                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                    listOf(
                                        "待拍摄" to summary.pendingScripts,
                                        "精剪中" to summary.editingShoots,
                                        "已交付" to summary.deliveredShoots,
                                    ).forEach { (label, count) ->
                                        Column(
                                            Modifier.weight(1f).background(Color.White, RoundedCornerShape(14.dp)).padding(vertical = 14.dp),
                                            horizontalAlignment = Alignment.CenterHorizontally,
                                        ) {
                                            Text("$count", fontSize = 24.sp, fontWeight = FontWeight.Black, color = WelveNixColors.Pink)
                                            Text(label, color = WelveNixColors.Muted, fontSize = 12.sp)
                                        }
                                    }
                                }
                            }
                        }
                        item {
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                // The session begins before the overlay opens, and the close
                                // lambda passed to DailyAssetScreen ends it, so each open is
                                // paired with one onEndDailyAssetSession call.
                                Button(
                                    onClick = {
                                        onBeginDailyAssetSession()
                                        dailyAssetsOpen = true
                                    },
                                    modifier = Modifier.weight(1f),
                                    content = MainScreenSingletons.uploadDailyAssetsButton,
                                )
                                // Support opens the local sheet and calls no caller callback.
                                OutlinedButton(onClick = { supportOpen = true }, Modifier.weight(1f), content = MainScreenSingletons.supportButton)
                            }
                        }
                        item(content = MainScreenSingletons.dashboardBottomSpacerItem)
                    }
                    // Item keys come from script.id through a cast back to ScriptCardModel.
                    // Compose requires lazy list keys to be unique, so duplicate ids in scripts
                    // fail at runtime.
                    MainTab.Scripts -> LazyColumn(listModifier, contentPadding = listPadding) {
                        item { PageHeader("拍摄脚本", "共 ${scripts.size} 个") }
                        val scriptItem = ScriptItem(scripts, onOpenScriptDetail)
                        // These checks run in order: loading first, then an empty list once a
                        // snapshot exists, then the list itself. With no snapshot and no loading
                        // (Idle), the else branch runs with a count of 0, so only the header
                        // shows.
                        when {
                            loading -> item(content = MainScreenSingletons.scriptsLoadingItem)
                            snapshot != null && scripts.isEmpty() -> item(content = MainScreenSingletons.emptyScriptsItem)
                            else -> items(
                                count = scripts.size,
                                key = ScriptKey({ (it as ScriptCardModel).script.id }, scripts),
                                contentType = ScriptContentType(ScriptNullContentType, scripts),
                            ) { index -> scriptItem(this, index) }
                        }
                        item(content = MainScreenSingletons.scriptsBottomSpacerItem)
                    }
                    MainTab.Deliveries -> LazyColumn(listModifier, contentPadding = listPadding) {
                        item { PageHeader("成片", "共 ${deliveries.size} 条") }
                        val deliveryItem = DeliveryItem(deliveries, onOpenDeliveryDetail)
                        // Uses the same check order as the scripts tab, and the rows are keyed by
                        // delivery id, which must be unique in the list.
                        when {
                            loading -> item(content = MainScreenSingletons.deliveriesLoadingItem)
                            snapshot != null && deliveries.isEmpty() -> item(content = MainScreenSingletons.emptyVideosItem)
                            else -> items(
                                count = deliveries.size,
                                key = DeliveryKey({ (it as DeliveryRow).id }, deliveries),
                                contentType = DeliveryContentType(DeliveryNullContentType, deliveries),
                            ) { index -> deliveryItem(this, index) }
                        }
                        item(content = MainScreenSingletons.deliveriesBottomSpacerItem)
                    }
                    MainTab.Profile -> LazyColumn(listModifier, contentPadding = listPadding) {
                        item(content = MainScreenSingletons.accountPageHeaderItem)
                        item {
                            // Name and phone come from the profile, so they show before the
                            // workspace loads; points appear only once a snapshot exists.
                            Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).padding(16.dp)) {
                                Text(profile.displayName, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                Text(profile.phone, Modifier.padding(top = 4.dp), color = WelveNixColors.Muted)
                                snapshot?.let { Text("积分 ${it.dashboard.points}", Modifier.padding(top = 4.dp), color = WelveNixColors.Muted) }
                            }
                        }
                        item {
                            TextButton(onClick = { faqOpen = true }, Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                                Text("帮助中心", Modifier.weight(1f))
                                Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, contentDescription = null)
                            }
                        }
                        // Logout is called directly, with no confirmation step.
                        item { OutlinedButton(onClick = onLogout, Modifier.fillMaxWidth(), content = MainScreenSingletons.logoutButton) }
                        item(content = MainScreenSingletons.accountActionsSpacerItem)
                        // This only opens the confirmation dialog; onDeleteAccount runs from the
                        // dialog's confirm action.
                        item { TextButton(onClick = { deleteOpen = true }, Modifier.fillMaxWidth(), content = MainScreenSingletons.deleteAccountButton) }
                        item(content = MainScreenSingletons.accountBottomSpacerItem)
                    }
                }
            }
        }
        // From here on each child of the Box draws above the Scaffold and above the children
        // before it, so this screen sits lowest among them.
        if (dailyAssetsOpen) {
            DailyAssetScreen(dailyAssetState, onUploadDailyAssets, onResetDailyAssetState) {
                onEndDailyAssetSession()
                dailyAssetsOpen = false
            }
        }
        // The delivery comes from snapshot.deliveryForScript only when the detail is Ready, and it
        // is null in Loading or Failed or when there is no snapshot. Opening a delivery from here
        // passes false as the second argument of onOpenDeliveryDetail.
        if (scriptDetail != ScriptDetailUiState.Closed) {
            ScriptDetailScreen(
                state = scriptDetail,
                delivery = (scriptDetail as? ScriptDetailUiState.Ready)?.data?.card?.let { snapshot?.deliveryForScript(it) },
                onBack = onCloseScriptDetail,
                onRetry = onRetryScriptDetail,
                onSaveCopy = onSaveScriptCopy,
                onStartShooting = onStartShooting,
                onOpenDelivery = { onOpenDeliveryDetail(it, false) },
            )
        }
        // Composed after the script detail, so a delivery opened from a script covers that
        // script's screen, which stays composed below it.
        if (deliveryDetail != DeliveryDetailUiState.Closed) {
            DeliveryDetailScreen(deliveryDetail, onCloseDeliveryDetail, onRetryDeliveryDetail, onSaveDeliveryToGallery, onMarkDeliveryPublished)
        }
        // The shooting screen is present whenever a draft exists, and it covers both detail
        // screens.
        shootDraft?.let {
            ShootingScreen(
                it, uploadState, onMoveShootSegment, onJumpShootSegment, onAddShootTake, onDiscardLatestShootTake,
                onCloseShooting, onSubmitShoot, onResetShootUploadState,
            )
        }
        // Screens opened over the main screen go above; operation messages stay on top of them.
        if (operationMessage != null) {
            // statusBarsPadding keeps the banner below the status bar, drawn over whichever screen
            // is open.
            Row(
                Modifier.align(Alignment.TopCenter).statusBarsPadding().fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The small spinner marks an operation that is still running.
                if (operation is OperationUiState.Loading) {
                    CircularProgressIndicator(Modifier.size(16.dp), color = WelveNixColors.Pink, strokeWidth = 2.dp)
                }
                Text(
                    operationMessage,
                    Modifier.weight(1f).padding(start = 8.dp, top = 12.dp, bottom = 12.dp),
                    color = if (operation is OperationUiState.Failed) WelveNixColors.Pink else WelveNixColors.Text,
                    fontSize = 13.sp,
                )
                // Only a finished operation, Success or Failed, can be dismissed; a Loading
                // message stays until the caller changes the state.
                if (operation !is OperationUiState.Loading) {
                    TextButton(onClick = onDismissOperation, content = DetailScreenSingletons.acknowledgeButton)
                }
            }
        }
        // The announcement is the last child of the Box, so it covers everything else, the
        // operation banner included.
        announcement?.let {
            // The empty pointer handler keeps taps from reaching the screen under the overlay.
            Box(Modifier.fillMaxSize().pointerInput(Unit) {}) { AnnouncementOverlay(it, onDismissAnnouncement) }
        }
    }

    // Each sheet is driven by its own local flag, and its dismiss lambda clears that flag.
    if (supportOpen) SupportSheet(supportCard) { supportOpen = false }
    // Choosing support in the FAQ closes the FAQ before opening support, so this path never leaves
    // both open.
    if (faqOpen) {
        FaqSheet(
            onDismiss = { faqOpen = false },
            onSupport = {
                faqOpen = false
                supportOpen = true
            },
        )
    }
    // The sheet shows the same list the unread counter uses, and marking items read is left to the
    // caller.
    if (notificationsOpen) {
        NotificationSheet(
            items = notifications,
            onRead = onMarkNotificationRead,
            onReadAll = onMarkAllNotificationsRead,
            onDismiss = { notificationsOpen = false },
        )
    }
    // Confirm closes the dialog first and then calls onDeleteAccount; dismiss only closes it.
    if (deleteOpen) {
        DeleteAccountDialog(
            onConfirm = {
                deleteOpen = false
                onDeleteAccount()
            },
            onDismiss = { deleteOpen = false },
        )
    }
}
