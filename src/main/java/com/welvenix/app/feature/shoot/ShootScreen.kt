/*
 * A black, full-screen shooting overlay that walks a ShootDraft one segment at a time. It asks for
 * camera and microphone permission, binds a CameraX preview and video recorder, and shows the
 * segment's spoken text as a prompter whose size can be changed. Each finished recording or
 * gallery pick becomes a take through onAddTake. Moving between segments, discarding, submitting
 * and closing all go out through callbacks, and the parent sends back draft and uploadState. Only
 * local UI state lives here: kept-take marks, prompter size and open dialogs. The shared recording
 * holder feeds the busy flag, which locks navigation, camera switching and take actions while a
 * recording or an upload runs.
 */
package com.welvenix.app.feature.shoot

import android.Manifest
import android.media.MediaMetadataRetriever
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.welvenix.app.core.ui.WelveNixColors
import com.welvenix.app.model.ShootDraft
import com.welvenix.app.model.UploadUiState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Both permissions must be granted; the permission callback treats the request as refused if
 * either one is missing.
 */
private val PERMISSIONS = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

/**
 * The tips dialog shows this text as written; the button labels it quotes match the labels used on
 * this screen.
 */
private const val TIPS = "1. 手机拿稳，人站在光亮处，别背对窗户。\n" +
    "2. 看着上方提词念，一段拍一条，念错了点“删除重拍”。\n" +
    "3. 拍完先“回看本段”，满意再点“保留本段”。\n" +
    "4. 找安静的地方，说话离手机近一点。\n" +
    "5. 每段都保留一条后，点“提交素材”交给运营精剪。"

/** 拍摄页：盖在主界面上，逐段提词、录制或从相册选视频，每段保留一条后上传提交。 */
@Composable
fun ShootingScreen(
    draft: ShootDraft,
    uploadState: UploadUiState,
    onMove: (Int) -> Unit,
    onJump: (Int) -> Unit,
    onAddTake: (File, Double) -> Unit,
    onDiscardLatest: () -> Unit,
    onClose: () -> Unit,
    onSubmit: () -> Unit,
    onResetUploadState: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Null while the first request is open; false shows the notice that asks again.
    var permitted by remember { mutableStateOf<Boolean?>(null) }
    // A permission missing from the result map counts as denied, so permitted is true only when
    // every entry maps to true.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        permitted = PERMISSIONS.all { result[it] == true }
    }
    // This runs once on first composition, so the system prompt appears as soon as the screen
    // opens; after that, only the grant button asks again.
    LaunchedEffect(Unit) { permissionLauncher.launch(PERMISSIONS) }
    var useFront by remember { mutableStateOf(false) }
    // These are kept as MutableState holders rather than delegated vars, so the holders themselves
    // can be passed to ShootingScreenDisposable.
    val provider = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    val recording = remember { mutableStateOf<Recording?>(null) }
    // This stays null until the camera listener binds a capture use case; toggleRecording does
    // nothing while it is null.
    var videoCapture by remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
    // The view is created once and reused when the camera switches; each rebind points a new
    // Preview at its surface provider.
    val previewView = remember { PreviewView(context) }
    // The prompter font size in sp starts at 22 and changes in steps of 2, kept between 14 and 40.
    var prompterSize by remember { mutableIntStateOf(22) }
    // Segment id -> the take number "保留本段" marked.
    val kept = remember { mutableStateMapOf<String, Int>() }
    // This holds the file path of the take being replayed; null keeps the replay dialog closed.
    var playing by remember { mutableStateOf<String?>(null) }
    var tipsOpen by remember { mutableStateOf(false) }
    var closeOpen by remember { mutableStateOf(false) }
    val uploading = uploadState is UploadUiState.Uploading
    // busy is true during a recording or an upload, and most controls check it so the draft cannot
    // change while either one runs.
    val busy = recording.value != null || uploading
    val segment = draft.currentSegment
    // This is null when there is no current segment or the segment has no take yet, and in that
    // case the take row is hidden.
    val take = segment?.let { draft.latestTake(it.id) }
    // Takes stay in the app's own files, one folder per draft.
    fun newTakeFile() = File(File(context.filesDir, "shoots/${draft.id}").apply { mkdirs() }, "${segment?.sequence}-${System.currentTimeMillis()}.mp4")

    // GetContent returns null when the picker is cancelled, which ends the flow without adding a
    // take.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            // For a draft with id d1 on segment sequence 3, this gives
            // filesDir/shoots/d1/3-<current millis>.mp4, and the folder is created if it does not
            // exist.
            val file = newTakeFile()
            // The copy and the metadata read run on the IO dispatcher; any failure, including a
            // null input stream, makes runCatching give back null.
            val seconds = withContext(Dispatchers.IO) {
                runCatching {
                    context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
                    videoSeconds(file)
                }.getOrNull()
            }
            // A take is added only after a successful copy; a copied file whose length cannot be
            // read still arrives, with 0.0 seconds from videoSeconds.
            seconds?.let { onAddTake(file, it) }
        }
    }

    // One button both starts and stops recording: if a recording is open, this asks it to stop and
    // returns, and the Finalize event does the cleanup.
    fun toggleRecording() {
        recording.value?.let {
            it.stop()
            return
        }
        // If there is no capture yet, the camera has not been bound, so a tap does nothing.
        val capture = videoCapture ?: return
        val file = newTakeFile()
        // The recording writes straight into the new take file with audio on; its events arrive on
        // the main executor, so the state writes below run on the UI thread.
        recording.value = capture.output.prepareRecording(context, FileOutputOptions.Builder(file).build())
            .withAudioEnabled()
            .start(ContextCompat.getMainExecutor(context)) { event ->
                if (event is VideoRecordEvent.Finalize) {
                    // The holder is cleared on every Finalize, with or without an error; this ends
                    // busy and switches the button label back to 录制.
                    recording.value = null
                    // Nanoseconds are turned into seconds, so 8_200_000_000 becomes 8.2; if the
                    // Finalize event has an error, no take is added.
                    if (!event.hasError()) onAddTake(file, event.recordingStats.recordedDurationNanos / 1e9)
                }
            }
    }

    // During an upload this handler is turned off and does not catch back presses; at other times,
    // back opens the exit confirmation instead of closing the screen.
    BackHandler(enabled = !uploading) { closeOpen = true }

    // The empty pointer handler keeps taps from reaching the main screen underneath.
    Box(Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) {}) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Like back, this button only opens the confirmation, and it does nothing during
                // an upload.
                IconButton(onClick = { if (!uploading) closeOpen = true }, content = ShootingScreenSingletons.closeIcon)
                Text(draft.script.title, Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                TextButton(onClick = { tipsOpen = true }) { Text("拍摄提示", color = Color.White) }
                // Flipping useFront rebinds the camera, so switching is blocked while a recording
                // or an upload runs.
                IconButton(onClick = { useFront = !useFront }, enabled = !busy, content = ShootingScreenSingletons.switchCameraIcon)
            }
            Box(Modifier.weight(1f).fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.DarkGray)) {
                when (permitted) {
                    true -> {
                        // The effect is keyed on useFront, so flipping it disposes the old effect
                        // and binds again with the other lens.
                        DisposableEffect(useFront) {
                            val future = ProcessCameraProvider.getInstance(context)
                            // The provider future completes asynchronously; the listener runs on
                            // the main executor, and the binding happens there.
                            future.addListener({
                                val cameraProvider = future.get()
                                provider.value = cameraProvider
                                val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                                val capture = VideoCapture.withOutput(Recorder.Builder().build())
                                val selector = if (useFront) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                                // unbindAll runs first, so the earlier preview and capture are
                                // released before the new pair is bound to this lifecycle owner.
                                cameraProvider.unbindAll()
                                cameraProvider.bindToLifecycle(lifecycleOwner, selector, preview, capture)
                                // The capture is published only after binding, so toggleRecording
                                // never receives one that is not yet attached to a camera.
                                videoCapture = capture
                            }, ContextCompat.getMainExecutor(context))
                            // The effect's dispose result is built from the shared provider and
                            // recording holders.
                            ShootingScreenDisposable(provider, recording)
                        }
                        AndroidView({ previewView }, Modifier.fillMaxSize())
                    }
                    false -> Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("拍摄需要相机和麦克风权限", color = Color.White)
                        Button(onClick = { permissionLauncher.launch(PERMISSIONS) }, Modifier.padding(top = 12.dp), content = ShootingScreenSingletons.grantPermissionButton)
                    }
                    // While the first permission request is still open, nothing is drawn over the
                    // grey box.
                    null -> Unit
                }
                segment?.let {
                    // The prompter: the current segment's spoken text over the preview.
                    Column(Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.55f)).padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The counter starts at 1, so currentIndex 0 in a five-segment draft
                            // reads 第 1/5 段; a null title adds nothing.
                            Text(
                                "第 ${draft.currentIndex + 1}/${draft.segments.size} 段 ${it.title.orEmpty()}",
                                Modifier.weight(1f),
                                color = Color.White.copy(alpha = 0.8f),
                                fontSize = 13.sp,
                            )
                            // Each tap changes the size by 2 sp, held between 14 and 40; starting
                            // from 22, four taps on A- reach 14 and further taps do nothing.
                            TextButton(onClick = { prompterSize = (prompterSize - 2).coerceAtLeast(14) }, content = ShootingScreenSingletons.smallerPrompterButton)
                            TextButton(onClick = { prompterSize = (prompterSize + 2).coerceAtMost(40) }, content = ShootingScreenSingletons.largerPrompterButton)
                        }
                        // The line height grows with the text at 1.4 times its size, so 22 sp text
                        // gets 30.8 sp lines.
                        Text(it.spokenText, color = Color.White, fontSize = prompterSize.sp, lineHeight = (prompterSize * 1.4f).sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            Row(Modifier.padding(vertical = 10.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // There is one chip for each segment: the current one is pink, a green 已拍 marks
                // any segment with at least one take, and tapping a chip jumps there unless busy.
                draft.segments.forEachIndexed { index, item ->
                    val shot = draft.latestTake(item.id) != null
                    Column(
                        Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (index == draft.currentIndex) WelveNixColors.Pink else Color.White.copy(alpha = 0.15f))
                            .clickable(enabled = !busy) { onJump(index) }
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("${index + 1}", color = Color.White, fontWeight = FontWeight.Bold)
                        Text(if (shot) "已拍" else "未拍", color = if (shot) WelveNixColors.Green else Color.White.copy(alpha = 0.6f), fontSize = 11.sp)
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { onMove(-1) }, enabled = !busy, content = ShootingScreenSingletons.previousSegmentIcon)
                TextButton(
                    onClick = { galleryLauncher.launch("video/*") },
                    enabled = !busy,
                    colors = ButtonDefaults.textButtonColors(contentColor = Color.White),
                    content = ShootingScreenSingletons.pickFromGalleryButton,
                )
                // The button stays enabled during a recording so it can stop it, but it works only
                // once permission is granted and never during an upload.
                Button(
                    onClick = ::toggleRecording,
                    modifier = Modifier.size(72.dp),
                    enabled = permitted == true && !uploading,
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(containerColor = WelveNixColors.Pink),
                ) { Text(if (recording.value != null) "停止" else "录制") }
                IconButton(onClick = { onMove(1) }, enabled = !busy, content = ShootingScreenSingletons.nextSegmentIcon)
            }
            // isKept is true only when the kept number equals the latest take's number; for
            // example, if take 2 was kept and take 3 is the latest, the keep button shows again.
            take?.let { latest ->
                val isKept = kept[latest.segmentId] == latest.takeNumber
                Text(
                    "第 ${latest.takeNumber} 条 · ${"%.1f".format(latest.durationSeconds)} 秒" + if (isKept) " · 已保留" else "",
                    Modifier.padding(top = 8.dp),
                    color = Color.White,
                    fontSize = 13.sp,
                )
                Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { playing = latest.filePath }, enabled = !busy, content = ShootingScreenSingletons.replayTakeButton)
                    // This clears the segment's kept mark and then asks the parent to discard the
                    // latest take.
                    OutlinedButton(
                        onClick = {
                            kept.remove(latest.segmentId)
                            onDiscardLatest()
                        },
                        enabled = !busy,
                        content = ShootingScreenSingletons.retakeButton,
                    )
                    if (!isKept) {
                        // Keeping a take records its number for the segment and then moves on to
                        // the next segment.
                        Button(
                            onClick = {
                                kept[latest.segmentId] = latest.takeNumber
                                onMove(1)
                            },
                            enabled = !busy,
                            content = ShootingScreenSingletons.keepTakeButton,
                        )
                    }
                }
            }
            Column(Modifier.fillMaxWidth().padding(top = 10.dp)) {
                // The upload section follows uploadState: Idle offers submit, Uploading shows the
                // label, count and progress, Completed leaves through onClose, and Failed resets
                // through onResetUploadState.
                when (uploadState) {
                    UploadUiState.Idle -> Button(onClick = onSubmit, Modifier.fillMaxWidth(), enabled = !busy) { Text("提交素材") }
                    is UploadUiState.Uploading -> {
                        Row {
                            Text("正在上传：${uploadState.label}", Modifier.weight(1f), color = Color.White)
                            Text("${uploadState.current} / ${uploadState.total}", color = Color.White)
                        }
                        LinearProgressIndicator(
                            progress = { uploadState.progress },
                            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                            color = WelveNixColors.Pink,
                        )
                    }
                    is UploadUiState.Completed -> {
                        Text(uploadState.message, color = Color.White, fontWeight = FontWeight.Bold)
                        Button(onClick = onClose, Modifier.fillMaxWidth().padding(top = 8.dp), content = ShootingScreenSingletons.backToWorkspaceButton)
                    }
                    is UploadUiState.Failed -> {
                        Text(uploadState.message, color = WelveNixColors.Pink)
                        Button(onClick = onResetUploadState, Modifier.fillMaxWidth().padding(top = 8.dp), content = ShootingScreenSingletons.backToReviewButton)
                    }
                }
            }
        }
    }

    if (tipsOpen) {
        AlertDialog(
            onDismissRequest = { tipsOpen = false },
            confirmButton = { TextButton(onClick = { tipsOpen = false }, content = ShootingScreenSingletons.tipsDismissButton) },
            title = ShootingScreenSingletons.tipsDialogTitle,
            text = { Text(TIPS) },
        )
    }
    // In the exit confirmation only the confirm button calls onClose; any other dismissal just
    // closes the dialog.
    if (closeOpen) {
        AlertDialog(
            onDismissRequest = { closeOpen = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        closeOpen = false
                        onClose()
                    },
                    content = ShootingScreenSingletons.exitShootingButton,
                )
            },
            dismissButton = { TextButton(onClick = { closeOpen = false }, content = ShootingScreenSingletons.keepShootingButton) },
            title = ShootingScreenSingletons.exitDialogTitle,
            text = ShootingScreenSingletons.exitDialogText,
        )
    }
    // The VideoView starts playing the path as soon as it is created, and stopPlayback runs when
    // the dialog leaves composition.
    playing?.let { path ->
        AlertDialog(
            onDismissRequest = { playing = null },
            confirmButton = { TextButton(onClick = { playing = null }) { Text("关闭") } },
            title = ShootingScreenSingletons.replayDialogTitle,
            text = {
                AndroidView(
                    factory = { VideoView(it).apply { setVideoPath(path); start() } },
                    modifier = Modifier.fillMaxWidth().height(360.dp),
                    onRelease = { it.stopPlayback() },
                )
            },
        )
    }
}

/** The video's length in seconds, or 0.0 when it cannot be read. */
private fun videoSeconds(file: File): Double = runCatching {
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(file.absolutePath)
        // Duration metadata is in milliseconds, so 12500 becomes 12.5 seconds; missing or
        // non-numeric metadata gives null, which ends up as 0.0.
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toDoubleOrNull()?.div(1000)
    } finally {
        // The retriever is released in finally, so it is freed whether the read succeeds or
        // throws.
        retriever.release()
    }
}.getOrNull() ?: 0.0
