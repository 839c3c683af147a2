/*
 * Hosts the Compose UI in a single activity: the activity gets AppViewModel through a factory
 * built from the application's container and renders WelveNixRoot inside WelveNixTheme.
 * WelveNixRoot collects the view model's state flows and picks the splash, auth or main screen
 * from the auth state. User actions flow back as references to view-model methods, and a workspace
 * refresh starts each time the auth state turns to a signed-in value.
 */
package com.welvenix.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welvenix.app.core.ui.WelveNixTheme
import com.welvenix.app.feature.auth.AuthScreen
import com.welvenix.app.feature.main.MainScreen
import com.welvenix.app.feature.main.SplashScreen
import com.welvenix.app.model.AuthState

class MainActivity : ComponentActivity() {
    /**
     * viewModels keeps one instance per activity across configuration changes; the factory lambda
     * runs only when no instance exists yet, so the container is read on first use rather than at
     * construction.
     */
    private val viewModel: AppViewModel by viewModels {
        // This cast fails unless the running Application is WelveNixApplication.
        val container = (application as WelveNixApplication).container
        AppViewModelFactory(container)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the status and navigation bars.
        enableEdgeToEdge()
        setContent {
            WelveNixTheme {
                WelveNixRoot(viewModel)
            }
        }
    }
}

/** 根据认证状态切换启动页、登录页和主工作台；工作台数据在登录或重新打开 App 时由 ViewModel 拉取。 */
@Composable
private fun WelveNixRoot(model: AppViewModel) {
    // Each flow is collected only while the lifecycle is at least STARTED; a new value recomposes
    // this root and the screen it shows.
    val authState by model.authState.collectAsStateWithLifecycle()
    val authAction by model.authAction.collectAsStateWithLifecycle()
    val workspace by model.workspace.collectAsStateWithLifecycle()
    val scriptDetail by model.scriptDetail.collectAsStateWithLifecycle()
    val deliveryDetail by model.deliveryDetail.collectAsStateWithLifecycle()
    val shootDraft by model.shootDraft.collectAsStateWithLifecycle()
    val uploadState by model.uploadState.collectAsStateWithLifecycle()
    val dailyAssetState by model.dailyAssetState.collectAsStateWithLifecycle()
    val supportCard by model.supportCard.collectAsStateWithLifecycle()
    val announcement by model.announcement.collectAsStateWithLifecycle()
    val operation by model.operation.collectAsStateWithLifecycle()

    // Keyed on authState, so it reruns only when that value changes: entering SignedIn, such as
    // Restoring to SignedIn on a restored session or SignedOut to SignedIn after signing in,
    // refreshes; a new unequal SignedIn value refreshes again, while other states do nothing.
    LaunchedEffect(authState) {
        if (authState is AuthState.SignedIn) {
            model.refreshWorkspace()
        }
    }

    // Binding to a local lets the SignedIn branch smart-cast and read profile, which the delegated
    // authState property cannot do.
    when (val state = authState) {
        AuthState.Restoring -> SplashScreen()
        // The signed-out screen gets only the auth action state and the sign-in, sign-up and
        // dismiss callbacks.
        AuthState.SignedOut -> AuthScreen(
            actionState = authAction,
            onSignIn = model::signIn,
            onSignUp = model::signUp,
            onDismissMessage = model::clearAuthMessage
        )
        is AuthState.SignedIn -> MainScreen(
            profile = state.profile,
            workspace = workspace,
            scriptDetail = scriptDetail,
            deliveryDetail = deliveryDetail,
            shootDraft = shootDraft,
            uploadState = uploadState,
            dailyAssetState = dailyAssetState,
            supportCard = supportCard,
            announcement = announcement,
            operation = operation,
            onRefresh = model::refreshWorkspace,
            onOpenScriptDetail = model::openScriptDetail,
            onRetryScriptDetail = model::retryScriptDetail,
            onCloseScriptDetail = model::closeScriptDetail,
            onSaveScriptCopy = model::saveScriptCopy,
            onStartShooting = model::startShooting,
            onMoveShootSegment = model::moveShootSegment,
            onJumpShootSegment = model::jumpShootSegment,
            onAddShootTake = model::addShootTake,
            onDiscardLatestShootTake = model::discardLatestShootTake,
            onCloseShooting = model::closeShooting,
            onSubmitShoot = model::submitShoot,
            onResetShootUploadState = model::resetShootUploadState,
            onOpenDeliveryDetail = model::openDeliveryDetail,
            onRetryDeliveryDetail = model::retryDeliveryDetail,
            onCloseDeliveryDetail = model::closeDeliveryDetail,
            onSaveDeliveryToGallery = model::saveDeliveryToGallery,
            onMarkDeliveryPublished = model::markDeliveryPublished,
            onUploadDailyAssets = model::uploadDailyAssets,
            onResetDailyAssetState = model::resetDailyAssetState,
            onBeginDailyAssetSession = model::beginDailyAssetSession,
            onEndDailyAssetSession = model::endDailyAssetSession,
            onMarkNotificationRead = model::markNotificationRead,
            onMarkAllNotificationsRead = model::markAllNotificationsRead,
            onDismissAnnouncement = model::dismissAnnouncement,
            onDeleteAccount = model::deleteAccount,
            onDismissOperation = model::clearOperation,
            onLogout = model::signOut
        )
    }
}
