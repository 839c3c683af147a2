package com.welvenix.app.feature.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welvenix.app.core.ui.WelveNixColors
import com.welvenix.app.model.AppNotificationRow

private class NotificationItemContent(
    private val items: List<AppNotificationRow>,
    private val onRead: (AppNotificationRow) -> Unit,
) {
@Composable
operator fun invoke(index: Int) {
    val row = items[index]
    Card(
        onClick = { if (row.readAt == null) onRead(row) },
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = if (row.readAt == null) WelveNixColors.PinkSoft else Color.White),
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.Top) {
            Icon(
                Icons.Rounded.Notifications,
                contentDescription = null,
                tint = if (row.readAt == null) WelveNixColors.Pink else WelveNixColors.Muted,
            )
            Column(modifier = Modifier.padding(start = 10.dp).weight(1f)) {
                Text(row.title, fontWeight = FontWeight.Bold)
                row.body?.let { Text(it, color = WelveNixColors.Muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp), lineHeight = 18.sp) }
                // Timestamp cut to minutes, with the 'T' separator shown as a space
                Text(row.createdAt.take(16).replace('T', ' '), color = WelveNixColors.Muted, fontSize = 10.sp, modifier = Modifier.padding(top = 6.dp))
            }
        }
    }
}
}

/** One notification card; a tap on an unread row reports its id through NotificationSheetMarkRead. */
@Composable
fun NotificationRowItem(row: AppNotificationRow, onRead: (String) -> Unit) =
    NotificationItemContent(listOf(row)) { NotificationSheetMarkRead(onRead, it)() }(0)
