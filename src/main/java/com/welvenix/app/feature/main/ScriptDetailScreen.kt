/*
 * Shows one script's detail over the main screen and, on request, swaps its content for an
 * in-place copy editor. The caller owns the detail state: Loading and Failed show a spinner, or an
 * error with a retry button, under the title bar, and Ready shows the full text, the action
 * buttons and the segment list. The editor keeps its own draft of the text and segments and hands
 * them to onSaveCopy only when save is pressed. Back presses go to the editor while it is open and
 * to onBack otherwise.
 */
package com.welvenix.app.feature.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welvenix.app.ScriptDetailUiState
import com.welvenix.app.core.ui.WelveNixColors
import com.welvenix.app.model.DeliveryRow
import com.welvenix.app.model.ScriptDetailData
import com.welvenix.app.model.ScriptProgress
import com.welvenix.app.model.ScriptSegmentRow
import java.util.UUID

/** 脚本详情：完整文案和拍摄分段；待拍摄或被打回时可修改文案与分段、开始拍摄。 */
@Composable
fun ScriptDetailScreen(
    state: ScriptDetailUiState,
    delivery: DeliveryRow?,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onSaveCopy: (String, List<ScriptSegmentRow>) -> Unit,
    onStartShooting: () -> Unit,
    onOpenDelivery: (DeliveryRow) -> Unit,
) {
    // While the editor is open, its own BackHandler is registered later and takes the back press
    // first, so back cancels editing instead of closing the screen.
    BackHandler(onBack = onBack)
    // The editing flag uses plain remember, so it is not kept across recreation, and it is not
    // reset when the state changes.
    var editing by remember { mutableStateOf(false) }
    // Closed returns before anything is drawn, so the rest of the function always has a card.
    val card = when (state) {
        is ScriptDetailUiState.Loading -> state.card
        is ScriptDetailUiState.Ready -> state.data.card
        is ScriptDetailUiState.Failed -> state.card
        ScriptDetailUiState.Closed -> return
    }
    // The empty pointer handler keeps taps from reaching the main screen underneath.
    Column(Modifier.fillMaxSize().background(WelveNixColors.Background).pointerInput(Unit) {}) {
        // The editor needs Ready data. If the state leaves Ready while editing is true, the
        // read-only view shows, and the editor comes back once Ready returns.
        if (editing && state is ScriptDetailUiState.Ready) {
            // Saving hands the draft to onSaveCopy and closes the editor right away, without
            // waiting for the save result.
            ScriptCopyEditor(state.data, onCancel = { editing = false }) { text, segments ->
                onSaveCopy(text, segments)
                editing = false
            }
        } else {
            Row(Modifier.fillMaxWidth().background(WelveNixColors.Pink).statusBarsPadding(), verticalAlignment = Alignment.CenterVertically) {
                // The back icon is chosen by state, with a separate one for Failed.
                IconButton(
                    onClick = onBack,
                    content = if (state is ScriptDetailUiState.Failed) DetailScreenSingletons.failedScriptDetailBackIcon
                    else DetailScreenSingletons.scriptDetailBackIcon,
                )
                Text(card.script.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            when (state) {
                is ScriptDetailUiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    DetailScreenSingletons.loadingIndicator()
                }
                is ScriptDetailUiState.Failed -> Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.Center, Alignment.CenterHorizontally) {
                    Text(state.message, color = WelveNixColors.Muted)
                    Button(onClick = onRetry, Modifier.padding(top = 12.dp), content = DetailScreenSingletons.retryButton)
                }
                is ScriptDetailUiState.Ready -> {
                    val data = state.data
                    // Only Pending and Rejected scripts can be shot or edited. Delivered shows
                    // 查看成片 only when a delivery was found, and Editing shows no buttons at all.
                    val editable = card.progress == ScriptProgress.Pending || card.progress == ScriptProgress.Rejected
                    val segmentItem = ScriptSegmentItem(data.segments)
                    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
                        item {
                            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                                card.script.brief?.let { Text(it, color = WelveNixColors.Muted, fontSize = 13.sp) }
                                Text(
                                    data.fullScriptText,
                                    Modifier.padding(top = 10.dp).fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(14.dp),
                                    lineHeight = 22.sp,
                                )
                                Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                    if (editable) {
                                        Button(onClick = onStartShooting, Modifier.weight(1f)) { Text("开始拍摄", fontWeight = FontWeight.Bold) }
                                        OutlinedButton(onClick = { editing = true }, Modifier.weight(1f), content = DetailScreenSingletons.editCopyButton)
                                    } else if (card.progress == ScriptProgress.Delivered && delivery != null) {
                                        Button(onClick = { onOpenDelivery(delivery) }, Modifier.weight(1f)) { Text("查看成片", fontWeight = FontWeight.Bold) }
                                    }
                                }
                            }
                        }
                        // Any script that cannot be edited gets the locked-copy notice above its
                        // segments.
                        if (!editable) item(content = DetailScreenSingletons.copyLockedNoticeItem)
                        if (data.segments.isEmpty()) {
                            item(content = DetailScreenSingletons.noSegmentsItem)
                        } else {
                            // Segment rows are keyed by the id from ScriptSegmentIdGetter, and
                            // lazy list keys must be unique within the list.
                            items(
                                count = data.segments.size,
                                key = ScriptDetailKey({ ScriptSegmentIdGetter(it as ScriptSegmentRow) }, data.segments),
                                contentType = ScriptDetailContentType(ScriptDetailNullContentType, data.segments),
                            ) { index -> segmentItem(this, index) }
                        }
                    }
                }
                // Already handled by the early return above; it is listed so the when covers every
                // state.
                ScriptDetailUiState.Closed -> Unit
            }
        }
    }
}

/** 文案编辑：完整文案与各分段的标题、口播、画面、机位和备注；分段可删除、可增加。 */
@Composable
private fun ColumnScope.ScriptCopyEditor(data: ScriptDetailData, onCancel: () -> Unit, onSave: (String, List<ScriptSegmentRow>) -> Unit) {
    // This handler is registered after the screen's BackHandler, so back here calls onCancel and
    // drops the draft.
    BackHandler(onBack = onCancel)
    // Both drafts are keyed on data, so a new ScriptDetailData replaces any unsaved edits with the
    // fresh values.
    var fullText by remember(data) { mutableStateOf(data.fullScriptText) }
    // toMutableStateList copies the rows into a new list, so adding or removing rows changes only
    // the draft and leaves data.segments as it was.
    val segments = remember(data) { data.segments.toMutableStateList() }
    Row(Modifier.fillMaxWidth().background(Color.White).statusBarsPadding(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onCancel, content = DetailScreenSingletons.copyEditorBackIcon)
        Text(data.card.script.title, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    // weight(1f) gives the list the space left above the save button, which stays pinned below it.
    LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            OutlinedTextField(fullText, { fullText = it }, Modifier.fillMaxWidth(), label = DetailScreenSingletons.fullTextLabel, minLines = 4)
        }
        // Rows are keyed by segment id, and added rows get a random UUID so their keys do not
        // collide.
        itemsIndexed(segments, key = { _, segment -> segment.id }) { index, segment ->
            Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The label counts from the list position, not from sequence. After the first
                    // of three rows is deleted, the others read 第 1 段 and 第 2 段, while their
                    // sequence values stay unchanged.
                    Text("第 ${index + 1} 段", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    IconButton(onClick = { segments.removeAt(index) }, content = DetailScreenSingletons.deleteSegmentIcon)
                }
                val field = Modifier.fillMaxWidth().padding(top = 6.dp)
                // Null fields show as empty text, and any edit writes a string back, so a cleared
                // field becomes an empty string rather than null. Each edit replaces the row at
                // index with a copy.
                OutlinedTextField(segment.title.orEmpty(), { segments[index] = segment.copy(title = it) }, field, label = DetailScreenSingletons.segmentTitleLabel)
                OutlinedTextField(segment.spokenText, { segments[index] = segment.copy(spokenText = it) }, field, label = DetailScreenSingletons.spokenTextLabel, minLines = 2)
                OutlinedTextField(segment.sceneHint.orEmpty(), { segments[index] = segment.copy(sceneHint = it) }, field, label = DetailScreenSingletons.sceneHintLabel)
                OutlinedTextField(segment.angleHint.orEmpty(), { segments[index] = segment.copy(angleHint = it) }, field, label = DetailScreenSingletons.angleHintLabel)
                OutlinedTextField(segment.notes.orEmpty(), { segments[index] = segment.copy(notes = it) }, field, label = DetailScreenSingletons.notesLabel)
            }
        }
        item {
            // The new row's sequence is one above the highest so far: sequences 1, 2 and 5 give 6,
            // and an empty list gives 1. Its shot type copies the last row's, or is medium when
            // there are no rows.
            OutlinedButton(
                onClick = {
                    segments += ScriptSegmentRow(
                        id = UUID.randomUUID().toString(),
                        scriptId = data.card.script.id,
                        sequence = (segments.maxOfOrNull { it.sequence } ?: 0) + 1,
                        shotType = segments.lastOrNull()?.shotType ?: "medium",
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                content = DetailScreenSingletons.addSegmentButton,
            )
        }
    }
    // At the bottom, so operation messages shown at the top never cover it.
    Button(
        onClick = { onSave(fullText, segments.toList()) },
        modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp),
    ) { Text("保存文案", fontWeight = FontWeight.Bold) }
}
