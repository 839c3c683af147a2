/*
 * Renders the reusable pieces of the main screen: cards for scripts, deliveries and shooting
 * segments, plus a centered spinner, an empty message and a page header. Each card reads only the
 * model it is given and reports taps through its onClick lambda, so none of them holds state of
 * its own. deliveryDateAndDuration builds the date and duration line that DeliveryCard shows.
 */
package com.welvenix.app.feature.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SmartDisplay
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welvenix.app.core.ui.WelveNixColors
import com.welvenix.app.model.DeliveryRow
import com.welvenix.app.model.ScriptCardModel
import com.welvenix.app.model.ScriptProgress
import com.welvenix.app.model.ScriptSegmentRow
import kotlin.math.roundToInt

/** 脚本卡片：标题、简介和进度；被打回时附上打回原因。 */
@Composable
fun ScriptCard(model: ScriptCardModel, onClick: () -> Unit) {
    // The when has no else branch, so a new ScriptProgress value will not compile until it gets a
    // label and a color here.
    val (label, color) = when (model.progress) {
        ScriptProgress.Pending -> "待拍摄" to WelveNixColors.Orange
        ScriptProgress.Rejected -> "被打回" to WelveNixColors.Pink
        ScriptProgress.Editing -> "精剪中" to WelveNixColors.Blue
        ScriptProgress.Delivered -> "已交付" to WelveNixColors.Green
    }
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(15.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the title take all the width left over, which keeps the status
                // label at the right end of the row.
                Text(model.script.title, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                Text(label, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            model.script.brief?.let {
                Text(it, Modifier.padding(top = 6.dp), color = WelveNixColors.Muted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // The reason appears only in the Rejected state and only when rejectionReason is
            // non-null; a reason on a card in any other state is not displayed.
            if (model.progress == ScriptProgress.Rejected) model.rejectionReason?.let {
                Text("打回原因：$it", Modifier.padding(top = 6.dp), color = WelveNixColors.Pink, fontSize = 12.sp)
            }
        }
    }
}

/** 交付日期与时长，如 "2025-06-02  时长 0:29"。 */
internal fun deliveryDateAndDuration(delivery: DeliveryRow): String {
    // Seconds are rounded, then split into minutes and zero-padded seconds, so 125.6 rounds to 126
    // and prints as 时长 2:06. A null duration gives null, and listOfNotNull then drops it together
    // with its separator.
    val duration = delivery.durationSeconds?.roundToInt()?.let { "时长 %d:%02d".format(it / 60, it % 60) }
    // take(10) keeps at most the first ten characters of createdAt, and a shorter string is kept
    // whole; the two parts are joined with two spaces.
    return listOfNotNull(delivery.createdAt.take(10), duration).joinToString("  ")
}

/** 成片卡片：脚本标题、交付日期、时长和发布状态。 */
@Composable
fun DeliveryCard(delivery: DeliveryRow, onClick: () -> Unit) {
    // Published status depends only on the shoot's publishedAt being set, so a delivery with no
    // shoot shows 未发布.
    val published = delivery.shoot?.publishedAt != null
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Row(Modifier.padding(15.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.SmartDisplay, contentDescription = null, tint = WelveNixColors.Pink)
            Column(Modifier.padding(horizontal = 10.dp).weight(1f)) {
                // Falls back to 成片 when the shoot or its script is absent.
                Text(delivery.shoot?.script?.title ?: "成片", fontWeight = FontWeight.Bold)
                Text(
                    deliveryDateAndDuration(delivery),
                    Modifier.padding(top = 4.dp),
                    color = WelveNixColors.Muted,
                    fontSize = 12.sp,
                )
            }
            Text(
                if (published) "已发布" else "未发布",
                color = if (published) WelveNixColors.Green else WelveNixColors.Muted,
                fontSize = 12.sp,
            )
        }
    }
}

/** 一个拍摄分段：序号、标题、口播和各项提示，空的提示不显示。 */
@Composable
fun SegmentCard(segment: ScriptSegmentRow) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(15.dp)) {
            // A null title is dropped, so the heading reads 第 3 段 on its own instead of ending
            // with two spaces.
            Text(listOfNotNull("第 ${segment.sequence} 段", segment.title).joinToString("  "), fontWeight = FontWeight.Bold)
            // Spoken text that is only whitespace counts as blank and is skipped.
            if (segment.spokenText.isNotBlank()) {
                Text(segment.spokenText, Modifier.padding(top = 8.dp), lineHeight = 21.sp)
            }
            // Each hint becomes one muted line, in this fixed order. Null hints are left out, and
            // props appear only when the list has items, joined with 、 after the prefix, so [a, b]
            // prints 道具：a、b. The shot type line is always present.
            listOfNotNull(
                segment.sceneHint?.let { "画面：$it" },
                segment.angleHint?.let { "机位：$it" },
                segment.propsHint.takeIf { it.isNotEmpty() }?.joinToString("、", prefix = "道具："),
                segment.durationHintSeconds?.let { "时长：约 $it 秒" },
                "镜头：${segment.shotType}",
                segment.notes?.let { "备注：$it" },
            ).forEach { Text(it, Modifier.padding(top = 4.dp), color = WelveNixColors.Muted, fontSize = 12.sp) }
        }
    }
}

@Composable
fun LoadingBlock() {
    // The vertical padding gives the spinner room while the list behind it is still empty.
    Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = WelveNixColors.Pink)
    }
}

@Composable
fun EmptyState(title: String, subtitle: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, fontWeight = FontWeight.Bold)
        Text(subtitle, Modifier.padding(top = 6.dp), color = WelveNixColors.Muted, fontSize = 12.sp)
    }
}

@Composable
fun PageHeader(title: String, subtitle: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        Text(title, fontSize = 24.sp, fontWeight = FontWeight.Black)
        Text(subtitle, Modifier.padding(top = 2.dp), color = WelveNixColors.Muted, fontSize = 13.sp)
    }
}
