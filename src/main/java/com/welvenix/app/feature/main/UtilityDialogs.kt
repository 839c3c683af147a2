/*
 * Renders the main feature's overlays: a full-screen announcement, a support bottom sheet with a
 * QR image, a notification list sheet, a fixed FAQ sheet and an account-deletion confirmation
 * dialog. None of them hides itself; each reports choices only through the lambdas it receives, so
 * the caller decides when to remove it. The support sheet stores the bitmap that RemoteImage
 * delivers in remembered state. That state enables the save button and is handed to saveBitmap,
 * which writes a JPEG through MediaStore. Fixed button, title and header content comes from
 * UtilityDialogSingletons.
 */
package com.welvenix.app.feature.main

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welvenix.app.core.ui.WelveNixColors
import com.welvenix.app.model.AppAnnouncement
import com.welvenix.app.model.AppNotificationRow
import com.welvenix.app.model.SupportCardConfig

/**
 * Shows the announcement image when a URL exists and has not failed to load; otherwise it shows a
 * white card with the title and body. A dismiss button always appears beneath either one.
 */
@Composable
fun AnnouncementOverlay(announcement: AppAnnouncement, onDismiss: () -> Unit) {
    // The flag is keyed on announcement.id, so a different announcement resets it and gets its
    // image tried again. The same id keeps the flag across recompositions, so a failed image is
    // not retried on every frame.
    val imageFailed = remember(announcement.id) { mutableStateOf(false) }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.78f))
            .padding(horizontal = 24.dp, vertical = 38.dp),
        contentAlignment = Alignment.Center,
    ) {
        // maxHeight is measured inside the padding: an 800dp screen minus 2×38dp leaves 724dp,
        // which gives an image about 478dp tall and leaves room below for the button.
        val imageHeight = maxHeight * 0.66f
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // When onFailure sets the flag, the next recomposition takes the card branch, so a
            // broken URL still shows the title and body.
            if (announcement.resolvedImageUrl != null && !imageFailed.value) {
                RemoteImage(
                    url = announcement.resolvedImageUrl,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(imageHeight)
                        .background(Color.White, RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Fit,
                    onFailure = { imageFailed.value = true },
                )
            } else {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                ) {
                    Column(modifier = Modifier.padding(22.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(announcement.title, fontSize = 22.sp, fontWeight = FontWeight.Black)
                        Text(
                            announcement.body,
                            modifier = Modifier.padding(top = 12.dp),
                            lineHeight = 23.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
            Button(
                onClick = onDismiss,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp)
                    .height(52.dp),
                shape = RoundedCornerShape(12.dp),
                content = UtilityDialogSingletons.announcementDismissButton,
            )
        }
    }
}

/**
 * A null config is allowed: each text falls back to a built-in string, the QR image gets a null
 * url, the contact button stays disabled and no tips are listed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SupportSheet(config: SupportCardConfig?, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The state is remembered without a key, so it lives as long as the sheet is composed. It
    // stays null until RemoteImage reports a bitmap, which keeps the save button disabled until
    // then.
    val qrBitmap = remember { mutableStateOf<Bitmap?>(null) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // The column is capped at 94% of the sheet's height and scrolls, so a long tip list stays
        // reachable.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.94f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(config?.cardTitle ?: "添加您的专属客服经理", fontSize = 20.sp, fontWeight = FontWeight.Black)
            Text(config?.heroText ?: "有问题，直接找我", modifier = Modifier.padding(top = 5.dp), color = WelveNixColors.Muted)
            RemoteImage(
                url = config?.resolvedQrImageUrl,
                modifier = Modifier.padding(top = 16.dp).size(260.dp),
                contentScale = ContentScale.Fit,
                onBitmapLoaded = { qrBitmap.value = it },
            )
            Text(config?.displayName ?: "拍剪别怕客服", modifier = Modifier.padding(top = 12.dp), fontWeight = FontWeight.Bold)
            // A null or blank ID hides the copy button entirely rather than copying an empty
            // string.
            config?.wechatId?.takeIf { it.isNotBlank() }?.let { wechatId ->
                TextButton(onClick = { copyText(context, "微信号", wechatId) }) {
                    Icon(Icons.Rounded.ContentCopy, contentDescription = null)
                    Text("复制微信号：$wechatId", modifier = Modifier.padding(start = 5.dp))
                }
            }
            // orEmpty turns both a null config and a null tip list into zero rows.
            config?.tips.orEmpty().forEach { tip ->
                Text("${tip.emoji} ${tip.text}", modifier = Modifier.padding(top = 5.dp), color = WelveNixColors.Muted, fontSize = 12.sp)
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // ACTION_VIEW lets the system choose the app that handles the URL. The button is
                // enabled only when contactUrl is non-null and not blank.
                Button(
                    onClick = {
                        try {
                            config?.contactUrl?.let { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
                        } catch (error: ActivityNotFoundException) {
                            // No installed app handles the URL, so nothing opens.
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !config?.contactUrl.isNullOrBlank(),
                    content = UtilityDialogSingletons.contactSupportButton,
                )
                // saveBitmap reads the state again when clicked instead of capturing a bitmap, so
                // it always gets the most recently loaded image.
                Button(
                    onClick = { saveBitmap(context, qrBitmap) },
                    modifier = Modifier.weight(1f),
                    enabled = qrBitmap.value != null,
                    content = UtilityDialogSingletons.saveQrCodeButton,
                )
            }
        }
    }
}

/**
 * Inserts a row into the external image collection, then streams the bitmap into it as a JPEG at
 * quality 95.
 */
private fun saveBitmap(context: Context, qrBitmap: MutableState<Bitmap?>) {
    // With no bitmap loaded it returns before creating any MediaStore row.
    val bitmap = qrBitmap.value ?: return
    val values = ContentValues().apply {
        // The millisecond timestamp gives each save a distinct display name, so saving repeatedly
        // creates separate images.
        put(MediaStore.Images.Media.DISPLAY_NAME, "拍剪别怕客服二维码_${System.currentTimeMillis()}.jpg")
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        // The RELATIVE_PATH column exists only from API 29 (Q), so older versions leave it out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/拍剪别怕")
        }
    }
    // insert returns null when the row cannot be created, and then nothing is written. use closes
    // the stream once compress has finished.
    context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)?.let { uri ->
        context.contentResolver.openOutputStream(uri).use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output!!)
        }
    }
}

/**
 * Read state belongs to the caller: each row reports its id through onRead, and the header button
 * calls onReadAll.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationSheet(
    items: List<AppNotificationRow>,
    onRead: (String) -> Unit,
    onReadAll: () -> Unit,
    onDismiss: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("消息通知", modifier = Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Black)
                TextButton(onClick = onReadAll, content = UtilityDialogSingletons.markAllReadButton)
            }
            // Limiting the list to 80% of the sheet's height keeps the header row visible above
            // it.
            LazyColumn(modifier = Modifier.fillMaxHeight(0.8f)) {
                // For an empty list, the placeholder item is the only row, because the items block
                // below adds zero rows.
                if (items.isEmpty()) {
                    item(content = UtilityDialogSingletons.noNotificationsItem)
                }
                // Per-row keys let the LazyColumn keep each row's state attached to the right
                // notification when the list changes.
                items(
                    count = items.size,
                    key = ItemKeyLookup(NotificationSheetRowId, items),
                    contentType = ItemContentTypeLookup(NullContentTypeLookup, items),
                ) { index -> NotificationRowItem(items[index], onRead) }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FaqSheet(onDismiss: () -> Unit, onSupport: () -> Unit) {
    // Six fixed question and answer pairs, rebuilt on every composition; the list is not
    // remembered.
    val items = listOf(
        "怎么开始拍摄？" to "进入脚本详情，确认文案后点击“开始拍摄”。按分段逐条录制，每段都可以回看和重拍，全部完成后再统一提交。",
        "上传失败会丢素材吗？" to "不会。拍摄文件保留在 App 专属目录，提交前还会尽量保存到系统相册。网络恢复后直接重新提交，无需重拍。",
        "为什么脚本不能修改？" to "脚本一旦已经提交素材、进入精剪或完成交付，为避免文案和视频错位就会锁定。待拍摄或被打回状态可以修改。",
        "成片怎么下载？" to "打开成片详情，确认播放内容后点击“保存到相册”。保存成功后可以复制发布标题、话题和首评建议。",
        "等待绑定商家是什么意思？" to "注册后需要运营把账号绑定到对应门店，绑定完成后才能看到门店脚本、积分和成片。",
        "积分在哪里看？" to "工作台和“我的”页面都会显示当前积分。积分由运营后台统一充值和维护。",
    )

    ModalBottomSheet(onDismissRequest = onDismiss) {
        LazyColumn(
            modifier = Modifier
                .fillMaxHeight(0.88f)
                .padding(horizontal = 16.dp),
        ) {
            item(content = UtilityDialogSingletons.helpCenterHeaderItem)
            // The key is each pair's question text. LazyColumn keys must be unique, so two entries
            // with the same question would fail at runtime.
            items(
                count = items.size,
                key = FaqSheetKeyLambda({ (it as Pair<*, *>).first!! }, items),
                contentType = FaqSheetContentTypeLambda(FaqSheetNullContentType, items),
            ) { index ->
                FaqItem(items[index])
            }
            // Placing the support button as the last lazy item makes it scroll with the answers
            // rather than stay pinned.
            item {
                Button(
                    onClick = onSupport,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 18.dp),
                    content = UtilityDialogSingletons.faqSupportButton,
                )
            }
        }
    }
}

/**
 * Confirming only calls onConfirm and does not close the dialog itself. Cancel and tapping outside
 * both call onDismiss.
 */
@Composable
fun DeleteAccountDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = UtilityDialogSingletons.deleteAccountTitle,
        text = UtilityDialogSingletons.deleteAccountWarning,
        confirmButton = { Button(onClick = onConfirm, content = UtilityDialogSingletons.deleteAccountConfirmButton) },
        dismissButton = { TextButton(onClick = onDismiss, content = UtilityDialogSingletons.cancelButton) },
    )
}

/**
 * The label becomes the clip's description and the value its plain text, which replaces whatever
 * clip was there before.
 */
internal fun copyText(context: Context, label: String, value: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(label, value))
}
