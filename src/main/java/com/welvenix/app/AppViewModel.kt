/*
 * Holds the app's screen state as read-only state flows, each backed by a mutable flow that the
 * methods below write. A user action sets a loading state at once, runs session, repository or
 * media calls in viewModelScope, then writes a ready, success or failed state, with the text from
 * friendlyMessage. The script and delivery detail loads and the shoot submission keep their Job,
 * so a new open or close replaces or cancels the earlier run. A shoot follows a set order:
 * startShooting builds a draft from a ready script detail, the take methods edit it, and
 * submitShoot uploads it. Sign-out clears every flow and every local set so the next account
 * starts empty.
 */
package com.welvenix.app

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welvenix.app.model.ApiException
import com.welvenix.app.model.AppAnnouncement
import com.welvenix.app.model.AuthState
import com.welvenix.app.model.DeliveryRow
import com.welvenix.app.model.LocalTake
import com.welvenix.app.model.ScriptCardModel
import com.welvenix.app.model.ScriptProgress
import com.welvenix.app.model.ScriptSegmentRow
import com.welvenix.app.model.ShootDraft
import com.welvenix.app.model.SupportCardConfig
import com.welvenix.app.model.UploadUiState
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppViewModel(internal val container: AppContainer) : ViewModel() {
    /**
     * Auth status comes straight from the session manager. Only the progress and error of sign-in
     * and sign-up calls live in authAction.
     */
    val authState: StateFlow<AuthState> = container.sessionManager.state
    private val _authAction = MutableStateFlow<AuthActionState>(AuthActionState.Idle)
    val authAction: StateFlow<AuthActionState> = _authAction.asStateFlow()

    private val _workspace = MutableStateFlow<WorkspaceUiState>(WorkspaceUiState.Idle)
    val workspace: StateFlow<WorkspaceUiState> = _workspace.asStateFlow()

    private val _scriptDetail = MutableStateFlow<ScriptDetailUiState>(ScriptDetailUiState.Closed)
    val scriptDetail: StateFlow<ScriptDetailUiState> = _scriptDetail.asStateFlow()

    /**
     * Internal rather than private, so other code in the module can also write the delivery detail
     * state.
     */
    internal val _deliveryDetail = MutableStateFlow<DeliveryDetailUiState>(DeliveryDetailUiState.Closed)
    val deliveryDetail: StateFlow<DeliveryDetailUiState> = _deliveryDetail.asStateFlow()
    private val _shootDraft = MutableStateFlow<ShootDraft?>(null)
    val shootDraft: StateFlow<ShootDraft?> = _shootDraft.asStateFlow()

    private val _uploadState = MutableStateFlow<UploadUiState>(UploadUiState.Idle)
    val uploadState: StateFlow<UploadUiState> = _uploadState.asStateFlow()
    internal val _dailyAssetState = MutableStateFlow<UploadUiState>(UploadUiState.Idle)
    val dailyAssetState: StateFlow<UploadUiState> = _dailyAssetState.asStateFlow()

    private val _supportCard = MutableStateFlow<SupportCardConfig?>(null)
    val supportCard: StateFlow<SupportCardConfig?> = _supportCard.asStateFlow()

    private val _announcement = MutableStateFlow<AppAnnouncement?>(null)
    val announcement: StateFlow<AppAnnouncement?> = _announcement.asStateFlow()

    private val _operation = MutableStateFlow<OperationUiState>(OperationUiState.Idle)
    val operation: StateFlow<OperationUiState> = _operation.asStateFlow()

    /**
     * Handles to the running detail loads and shoot upload. Each open method cancels the previous
     * job before it stores a new one, so an older, slower load cannot overwrite a newer one.
     */
    private var scriptDetailJob: Job? = null
    private var deliveryDetailJob: Job? = null
    private var submitShootJob: Job? = null
    /**
     * Draft ids whose upload has reported onOriginalsSaved. submitShoot reads this set to choose
     * the isDraft flag on a retry.
     */
    private val originalsSavedDraftIds = mutableSetOf<String>()
    /**
     * Announcement ids the user closed. refreshWorkspace filters these out, so a closed
     * announcement is not shown again until sign-out clears the set.
     */
    private val dismissedAnnouncementIds = mutableSetOf<String>()
    /**
     * Cleared when a daily-asset session begins or ends and on sign-out. Nothing in this class
     * adds entries.
     */
    internal val dailyAssetIds = mutableMapOf<String, String>()

    init {
        // Restoring runs on construction, so authState can move to a restored session without any
        // user action.
        viewModelScope.launch {
            container.sessionManager.restore()
        }
    }

    fun signIn(phone: String, password: String) {
        runAuthAction { container.sessionManager.signIn(phone, password) }
    }

    fun signUp(phone: String, password: String, name: String) {
        runAuthAction { container.sessionManager.signUp(phone, password, name) }
    }

    fun signOut() {
        viewModelScope.launch {
            // The two detail loads are cancelled before signing out, so a pending load cannot
            // write into the screens that are reset below.
            scriptDetailJob?.cancel()
            deliveryDetailJob?.cancel()
            container.sessionManager.signOut()
            _workspace.value = WorkspaceUiState.Idle
            _scriptDetail.value = ScriptDetailUiState.Closed
            _deliveryDetail.value = DeliveryDetailUiState.Closed
            _shootDraft.value = null
            _uploadState.value = UploadUiState.Idle
            _dailyAssetState.value = UploadUiState.Idle
            _supportCard.value = null
            _announcement.value = null
            originalsSavedDraftIds.clear()
            dismissedAnnouncementIds.clear()
            dailyAssetIds.clear()
            _operation.value = OperationUiState.Idle
            _authAction.value = AuthActionState.Idle
        }
    }

    fun clearAuthMessage() {
        // Only a failure message is cleared. A running Loading state is left alone so a second
        // request cannot start over it.
        if (_authAction.value is AuthActionState.Failed) {
            _authAction.value = AuthActionState.Idle
        }
    }

    fun openScriptDetail(card: ScriptCardModel) {
        // Cancelling first means at most one script detail load runs, and only the latest card's
        // result reaches the flow.
        scriptDetailJob?.cancel()
        _scriptDetail.value = ScriptDetailUiState.Loading(card)
        scriptDetailJob = viewModelScope.launch {
            runCatching { container.merchantRepository.loadScriptDetail(card) }
                .onSuccess { detail ->
                    _scriptDetail.value = ScriptDetailUiState.Ready(detail)
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    _scriptDetail.value = ScriptDetailUiState.Failed(card, friendlyMessage(error))
                }
        }
    }

    fun retryScriptDetail() {
        val state = _scriptDetail.value
        // Retry works from any open state and reuses its card. A Ready state takes the card from
        // its loaded data. A closed detail does nothing.
        val card = when (state) {
            is ScriptDetailUiState.Loading -> state.card
            is ScriptDetailUiState.Ready -> state.data.card
            is ScriptDetailUiState.Failed -> state.card
            ScriptDetailUiState.Closed -> return
        }
        openScriptDetail(card)
    }

    fun closeScriptDetail() {
        scriptDetailJob?.cancel()
        scriptDetailJob = null
        _scriptDetail.value = ScriptDetailUiState.Closed
    }

    /**
     * forceRefresh defaults to false. Only retryDeliveryDetail passes true.
     */
    fun openDeliveryDetail(delivery: DeliveryRow, forceRefresh: Boolean = false) {
        deliveryDetailJob?.cancel()
        _deliveryDetail.value = DeliveryDetailUiState.Loading(delivery)
        deliveryDetailJob = viewModelScope.launch {
            // The load runs inside deliveryDetailJob, so closing the detail or opening another
            // delivery cancels it.
            loadDeliveryDetail(delivery, forceRefresh)
        }
    }

    fun retryDeliveryDetail() {
        val delivery = when (val state = _deliveryDetail.value) {
            is DeliveryDetailUiState.Loading -> state.delivery
            is DeliveryDetailUiState.Ready -> state.delivery
            is DeliveryDetailUiState.Failed -> state.delivery
            DeliveryDetailUiState.Closed -> return
        }
        openDeliveryDetail(delivery, forceRefresh = true)
    }

    fun closeDeliveryDetail() {
        deliveryDetailJob?.cancel()
        deliveryDetailJob = null
        _deliveryDetail.value = DeliveryDetailUiState.Closed
    }

    fun saveDeliveryToGallery() {
        // Saving needs a Ready detail with a non-null output path. Otherwise it returns without
        // any message.
        val current = _deliveryDetail.value as? DeliveryDetailUiState.Ready ?: return
        val path = current.delivery.outputStoragePath ?: return
        // With no shoot or script title, a fixed label is used as the gallery title.
        val title = current.delivery.shoot?.script?.title ?: "成片"
        _operation.value = OperationUiState.Loading("正在保存到相册")
        viewModelScope.launch {
            runCatching {
                container.mediaWorkflowRepository.downloadDeliveryToGallery(path, title)
            }.onSuccess {
                _operation.value = OperationUiState.Success("成片已保存到手机相册")
            }.onFailure { error ->
                _operation.value = OperationUiState.Failed(friendlyMessage(error))
            }
        }
    }

    fun markDeliveryPublished() {
        val current = _deliveryDetail.value as? DeliveryDetailUiState.Ready ?: return
        _operation.value = OperationUiState.Loading("正在标记")
        viewModelScope.launch {
            runCatching {
                container.merchantRepository.markPublished(current.delivery.shootId)
            }.onSuccess {
                // After the server accepts, the shown delivery gets the device's current time as
                // an ISO-8601 string, so the detail updates without being reloaded. It is written
                // only while the detail still shows the state the mark started from, so a closed
                // or replaced detail stays as it is.
                val updatedShoot = current.delivery.shoot?.copy(publishedAt = Instant.now().toString())
                _deliveryDetail.compareAndSet(current, current.copy(
                    delivery = current.delivery.copy(shoot = updatedShoot),
                ))
                _operation.value = OperationUiState.Success("已标记发布")
                // The workspace is reloaded as well, so lists outside the detail also show the
                // published state.
                refreshWorkspace()
            }.onFailure { error ->
                _operation.value = OperationUiState.Failed(friendlyMessage(error))
            }
        }
    }

    fun saveScriptCopy(fullText: String, segments: List<ScriptSegmentRow>) {
        val state = _scriptDetail.value as? ScriptDetailUiState.Ready ?: return
        val detail = state.data ?: return
        // Editing is allowed only while the script is Pending or Rejected. For any other progress
        // the save fails here without a server call.
        if (detail.card.progress !in setOf(ScriptProgress.Pending, ScriptProgress.Rejected)) {
            _operation.value = OperationUiState.Failed("脚本已进入精剪或交付，暂不能修改")
            return
        }
        _operation.value = OperationUiState.Loading("正在保存文案")
        viewModelScope.launch {
            // The update and the reload share one runCatching. If either call throws, the user
            // sees a failure even when the update itself went through.
            runCatching {
                container.merchantRepository.updateScriptCopy(detail.card.script.id, fullText, segments)
                container.merchantRepository.loadScriptDetail(detail.card)
            }.onSuccess { refreshed ->
                // Only a detail still showing the state the save started from takes the reload,
                // so a detail closed meanwhile stays closed.
                _scriptDetail.compareAndSet(state, ScriptDetailUiState.Ready(refreshed))
                _operation.value = OperationUiState.Success("文案已保存")
                refreshWorkspace()
            }.onFailure { error ->
                _operation.value = OperationUiState.Failed(friendlyMessage(error))
            }
        }
    }

    fun markNotificationRead(id: String) {
        viewModelScope.launch {
            // A failure here is dropped without a message. Only a success reloads the workspace.
            runCatching { container.merchantRepository.markNotificationRead(id) }
                .onSuccess { refreshWorkspace() }
        }
    }

    fun markAllNotificationsRead() {
        // Nothing happens unless the workspace is Ready. Only notifications with a null readAt are
        // sent. For example, three notifications with one already read send two ids.
        val snapshot = (_workspace.value as? WorkspaceUiState.Ready)?.snapshot ?: return
        val ids = snapshot.notifications.filter { it.readAt == null }.map { it.id }
        viewModelScope.launch {
            runCatching { container.merchantRepository.markAllNotificationsRead(ids) }
                .onSuccess { refreshWorkspace() }
        }
    }

    fun startShooting() {
        val detail = (_scriptDetail.value as? ScriptDetailUiState.Ready)?.data ?: return
        // An empty segment list is rejected here. The clamping in moveShootSegment and
        // jumpShootSegment depends on at least one segment, because coerceIn(0, -1) throws.
        if (detail.segments.isEmpty()) {
            _operation.value = OperationUiState.Failed("脚本没有可拍摄分段")
            return
        }
        _shootDraft.value = ShootDraft(
            id = UUID.randomUUID().toString(),
            script = detail.card.script,
            segments = detail.segments.sortedWith(startShootingSegmentComparator),
        )
        _uploadState.value = UploadUiState.Idle
        // The detail is closed after the draft is built, so the shooting screen takes over from
        // the detail.
        closeScriptDetail()
    }

    fun moveShootSegment(delta: Int) {
        val draft = _shootDraft.value ?: return
        _shootDraft.value = draft.copy(
            currentIndex = (draft.currentIndex + delta).coerceIn(0, draft.segments.lastIndex),
        )
    }

    fun jumpShootSegment(index: Int) {
        val draft = _shootDraft.value ?: return
        // The index is clamped the same way. With 3 segments, index 7 becomes 2 and -1 becomes 0.
        _shootDraft.value = draft.copy(currentIndex = index.coerceIn(0, draft.segments.lastIndex))
    }

    /**
     * The take goes to the segment at currentIndex. Nothing is recorded when there is no draft or
     * no current segment.
     */
    fun addShootTake(file: File, durationSeconds: Double) {
        val draft = _shootDraft.value ?: return
        val segment = draft.currentSegment ?: return
        val current = draft.takes[segment.id].orEmpty()
        val take = LocalTake(
            segmentId = segment.id,
            takeNumber = current.size + 1,
            filePath = file.absolutePath,
            durationSeconds = durationSeconds,
        )
        // Map plus a pair replaces that segment's list, leaving the other segments' takes
        // unchanged.
        _shootDraft.value = draft.copy(takes = draft.takes + (segment.id to current + take))
    }

    fun discardLatestShootTake() {
        val draft = _shootDraft.value ?: return
        val segment = draft.currentSegment ?: return
        val current = draft.takes[segment.id].orEmpty()
        // The newest take's file is deleted from disk before the take is dropped from the draft.
        // With no takes, nothing is deleted and the segment keeps an empty list.
        current.lastOrNull()?.let { File(it.filePath).delete() }
        _shootDraft.value = draft.copy(takes = draft.takes + (segment.id to current.dropLast(1)))
    }

    fun closeShooting() {
        // The draft cannot be closed while an upload reports progress, so the upload keeps the
        // draft and the state it is writing.
        if (_uploadState.value is UploadUiState.Uploading) return
        _shootDraft.value = null
        _uploadState.value = UploadUiState.Idle
    }

    fun submitShoot() {
        // A second tap while a submission runs, even before its first progress report, is ignored.
        if (submitShootJob?.isActive == true) return
        val draft = _shootDraft.value ?: return
        // complete comes from the draft model. When it is false, the user is asked to keep a video
        // for each segment and nothing is uploaded.
        if (!draft.complete) {
            _uploadState.value = UploadUiState.Failed("请先为每个分段保留一条视频")
            return
        }
        submitShootJob = viewModelScope.launch {
            runCatching {
                // The flag is true until onOriginalsSaved has fired for this draft id. A retry
                // after a later failure then passes false.
                val registerOriginals = draft.id !in originalsSavedDraftIds
                container.mediaWorkflowRepository.uploadShoot(
                    draft = draft,
                    isDraft = registerOriginals,
                    onOriginalsSaved = { originalsSavedDraftIds += draft.id },
                    onProgress = { label, current, total, progress ->
                        _uploadState.value = UploadUiState.Uploading(
                            label = label,
                            current = current,
                            total = total,
                            progress = progress,
                        )
                    },
                )
            }.onSuccess {
                _uploadState.value = UploadUiState.Completed("素材已提交，运营开始精剪")
                refreshWorkspace()
            }.onFailure { error ->
                if (error is CancellationException) throw error
                _uploadState.value = UploadUiState.Failed(friendlyMessage(error))
            }
        }
    }

    fun resetShootUploadState() {
        // A running upload keeps its progress state. Only idle, completed or failed states are
        // reset.
        if (_uploadState.value !is UploadUiState.Uploading) {
            _uploadState.value = UploadUiState.Idle
        }
    }

    fun uploadDailyAssets(uris: List<Uri>, note: String) {
        // An empty selection fails at once without launching any work.
        if (uris.isEmpty()) {
            _dailyAssetState.value = UploadUiState.Failed("请先选择图片或视频")
            return
        }
        // The merchant id is read before launching and is null unless the workspace is Ready.
        val merchantId = (_workspace.value as? WorkspaceUiState.Ready)?.snapshot?.merchant?.id
        viewModelScope.launch {
            uploadDailyAssetFiles(uris = uris, merchantId = merchantId, note = note)
        }
    }

    fun resetDailyAssetState() {
        _dailyAssetState.value = UploadUiState.Idle
    }

    fun beginDailyAssetSession() {
        dailyAssetIds.clear()
        _dailyAssetState.value = UploadUiState.Idle
    }

    fun endDailyAssetSession() {
        // Like closeShooting, an upload in progress keeps its ids and state, and ending the
        // session does nothing then.
        if (_dailyAssetState.value !is UploadUiState.Uploading) {
            dailyAssetIds.clear()
            _dailyAssetState.value = UploadUiState.Idle
        }
    }

    fun dismissAnnouncement() {
        // The id is recorded before the announcement is cleared, so the next refresh does not
        // bring it back.
        _announcement.value?.id?.let(dismissedAnnouncementIds::add)
        _announcement.value = null
    }

    fun deleteAccount() {
        _operation.value = OperationUiState.Loading("正在删除账号")
        viewModelScope.launch {
            runCatching { container.mediaWorkflowRepository.deleteAccount() }
                // The local sign-out resets every screen state, so a later account starts clean.
                .onSuccess { signOut() }
                .onFailure { error -> _operation.value = OperationUiState.Failed(friendlyMessage(error)) }
        }
    }

    fun clearOperation() {
        _operation.value = OperationUiState.Idle
    }

    fun refreshWorkspace() {
        // With no signed-in user, nothing is loaded and no state changes.
        val userId = container.sessionManager.currentUserId() ?: return
        val previous = (_workspace.value as? WorkspaceUiState.Ready)?.snapshot
        // The previous snapshot is carried through Loading and Failed, so the screen can keep its
        // old data while a reload runs or after it fails.
        _workspace.value = WorkspaceUiState.Loading(previous)
        viewModelScope.launch {
            runCatching { container.merchantRepository.loadWorkspace(userId) }
                // A result that lands after sign-out, or after another account signed in, is dropped.
                .takeIf { container.sessionManager.currentUserId() == userId }
                ?.onSuccess { snapshot ->
                    _workspace.value = WorkspaceUiState.Ready(snapshot)
                }
                ?.onFailure { error ->
                    _workspace.value = WorkspaceUiState.Failed(friendlyMessage(error), previous)
                }
        }
        // Support card and announcement load in a separate coroutine and are not checked against
        // the signed-in user. A failure there does not touch the workspace state.
        viewModelScope.launch {
            _supportCard.value = container.merchantRepository.loadSupportCard()
            // A new announcement is fetched only when none is shown, so a shown announcement is
            // not swapped out by a refresh.
            if (_announcement.value == null) {
                _announcement.value = container.merchantRepository.loadActiveAnnouncement()
                    ?.takeIf { it.id !in dismissedAnnouncementIds }
            }
        }
    }

    private fun runAuthAction(action: suspend () -> Unit) {
        // A call made while a previous auth action is still loading is ignored.
        if (_authAction.value is AuthActionState.Loading) return
        _authAction.value = AuthActionState.Loading
        viewModelScope.launch {
            runCatching { action() }
                .onSuccess { _authAction.value = AuthActionState.Idle }
                .onFailure { _authAction.value = AuthActionState.Failed(friendlyMessage(it)) }
        }
    }

    /**
     * Conditions are checked in order and the first match wins. Message text is tested before HTTP
     * status, so an ApiException with status 401 whose message mentions "password" gets the
     * password text.
     */
    internal fun friendlyMessage(error: Throwable): String {
        val message = error.message.orEmpty()
        return when {
            message.contains("Invalid login credentials", ignoreCase = true) -> "手机号或密码不正确"
            message.contains("already registered", ignoreCase = true) -> "这个手机号已经注册，请直接登录"
            // Any message containing "password" in any letter case maps to the minimum-length
            // text, whatever the actual cause was.
            message.contains("Password", ignoreCase = true) -> "密码至少需要 6 位"
            message.contains("network", ignoreCase = true) -> "网络连接失败，请稍后重试"
            message.contains("timeout", ignoreCase = true) -> "网络超时，素材已保留，可直接重试"
            message.contains("script_has_submitted_shoot", ignoreCase = true) -> "脚本已进入精剪或交付，暂不能修改"
            error is ApiException && error.statusCode == 401 -> "登录状态已失效，请重新登录"
            error is ApiException && error.statusCode == 403 -> "当前账号没有访问权限"
            error is ApiException && error.statusCode == 429 -> "请求太频繁，请稍等片刻"
            // Every 5xx status maps here, for example 503. Statuses not listed, such as 404, fall
            // to the next line, which shows the code.
            error is ApiException && error.statusCode >= 500 -> "服务暂时不可用，请稍后重试"
            error is ApiException -> "数据加载失败，请稍后重试（HTTP ${error.statusCode}）"
            else -> "操作失败，请检查网络后重试"
        }
    }
}
