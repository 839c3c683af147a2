package com.welvenix.app.feature.main

import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welvenix.app.core.ui.WelveNixColors
import com.welvenix.app.model.DailyAssetSelection
import com.welvenix.app.model.UploadUiState
import kotlin.math.roundToInt

/** 上传日常素材：从相册选图片或视频，填写备注后逐个上传；铺满并挡住下面的主界面。 */
@Composable
fun DailyAssetScreen(
    state: UploadUiState,
    onUpload: (List<Uri>, String) -> Unit,
    onReset: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val selections = remember { mutableStateListOf<DailyAssetSelection>() }
    var note by rememberSaveable { mutableStateOf("") }
    val uploading = state is UploadUiState.Uploading
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        val resolver = context.contentResolver
        uris.filter { uri -> selections.none { it.uri == uri.toString() } }.forEach { uri ->
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            } ?: uri.lastPathSegment ?: "素材"
            selections += DailyAssetSelection(uri.toString(), name, resolver.getType(uri) ?: "application/octet-stream")
        }
        // A new selection drops the message of the last upload.
        if (uris.isNotEmpty()) onReset()
    }
    // The uploaded files leave the list; the completion message stays.
    LaunchedEffect(state) {
        if (state is UploadUiState.Completed) selections.clear()
    }
    BackHandler(onBack = onBack)

    // Rows before the file being uploaded are done; the current one shows its progress.
    val rows = selections.mapIndexed { index, item ->
        when {
            state !is UploadUiState.Uploading || index >= state.current -> item
            index == state.current - 1 -> item.copy(status = "上传中", progress = state.progress)
            else -> item.copy(status = "已上传", progress = 1f)
        }
    }
    val message = when (state) {
        is UploadUiState.Uploading -> "正在上传 ${state.current}/${state.total}：${state.label}"
        is UploadUiState.Completed -> state.message
        is UploadUiState.Failed -> state.message
        UploadUiState.Idle -> null
    }

    // The empty pointer handler keeps taps from reaching the main screen underneath.
    Column(Modifier.fillMaxSize().background(WelveNixColors.Background).pointerInput(Unit) {}.statusBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = DailyAssetScreenSingletons.backIcon)
            Text("上传日常素材", fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        ) {
            item {
                OutlinedButton(
                    onClick = {
                        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !uploading,
                ) { Text("从相册选择图片或视频") }
            }
            items(rows, key = { it.uri }) { row ->
                Row(
                    Modifier.fillMaxWidth().padding(top = 10.dp).background(Color.White, RoundedCornerShape(14.dp))
                        .padding(start = 15.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f).padding(vertical = 10.dp)) {
                        Text(row.displayName, fontWeight = FontWeight.Bold)
                        Text(
                            if (row.status == "上传中") "${row.status} ${(row.progress * 100).roundToInt()}%" else row.status,
                            color = WelveNixColors.Muted,
                            fontSize = 12.sp,
                        )
                        if (row.status == "上传中") {
                            LinearProgressIndicator({ row.progress }, Modifier.fillMaxWidth().padding(top = 4.dp), color = WelveNixColors.Pink)
                        }
                    }
                    IconButton(
                        onClick = {
                            selections.removeAll { it.uri == row.uri }
                            onReset()
                        },
                        enabled = !uploading,
                        content = DailyAssetScreenSingletons.removeSelectionIcon,
                    )
                }
            }
            item(content = DailyAssetScreenSingletons.bottomSpacerItem)
        }
        // The note, the message and the upload button stay below the list.
        Column(Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding().padding(16.dp)) {
            OutlinedTextField(
                value = note,
                onValueChange = { note = it },
                modifier = Modifier.fillMaxWidth(),
                label = DailyAssetScreenSingletons.noteLabel,
            )
            message?.let {
                Text(
                    it,
                    Modifier.padding(top = 8.dp),
                    color = if (state is UploadUiState.Failed) WelveNixColors.Pink else WelveNixColors.Text,
                    fontSize = 13.sp,
                )
            }
            Button(
                onClick = { onUpload(selections.map { Uri.parse(it.uri) }, note) },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                enabled = !uploading,
            ) { Text("开始上传") }
        }
    }
}
