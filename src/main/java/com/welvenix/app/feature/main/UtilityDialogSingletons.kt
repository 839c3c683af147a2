/*
 * Holds fixed labels, dialog titles, dialog text and list items for announcement, FAQ, support,
 * account deletion, QR-code, help-centre and notification UI, each built as a composable lambda.
 * The receiver type decides which slot each lambda fits: RowScope for button content, no receiver
 * for a dialog title or text slot, and LazyItemScope for an item in a lazy list. The object is
 * public, but every member is internal, so the lambdas stay inside the module.
 */
package com.welvenix.app.feature.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DoneAll
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welvenix.app.core.ui.WelveNixColors

/**
 * Each lambda captures no state, so one shared instance per slot lets recomposition treat the
 * content parameter as unchanged.
 */
public object UtilityDialogSingletons {
  /**
   * Black weight makes this lone dismiss label stand out more than the other button labels here.
   */
  internal val announcementDismissButton: @Composable() RowScope.() -> Unit = {
    Text(text = "我知道了", fontWeight = FontWeight.Black)
  }
  /**
   * This is plain text with no icon, unlike contactSupportButton's neighbour saveQrCodeButton.
   */
  internal val faqSupportButton: @Composable() RowScope.() -> Unit = {
    Text(text = "还没解决，找专属客服")
  }
  /**
   * Plain () -> Unit rather than RowScope, because this fills a dialog's text slot, not a button
   * row.
   */
  internal val deleteAccountWarning: @Composable() () -> Unit = {
    Text(text = "删除后将注销登录并清除与本账号关联的拍摄记录，操作不可恢复。商家档案及已交付业务数据仍归运营方保留。")
  }
  /**
   * The icon has no content description because the "保存二维码" text beside it already gives screen
   * readers the label.
   */
  internal val saveQrCodeButton: @Composable() RowScope.() -> Unit = {
    Icon(imageVector = Icons.Rounded.Download, contentDescription = null)
    Text(text = "保存二维码", modifier = Modifier.padding(start = 4.dp))
  }
  internal val contactSupportButton: @Composable() RowScope.() -> Unit = {
    Text(text = "一键加客服")
  }
  /**
   * The cancel label has no colour or weight, so it stays neutral beside whichever action it is
   * paired with.
   */
  internal val cancelButton: @Composable() RowScope.() -> Unit = {
    Text(text = "取消")
  }
  /**
   * Together with deleteAccountWarning and deleteAccountConfirmButton, this makes up the title,
   * body and confirm label of one deletion prompt.
   */
  internal val deleteAccountTitle: @Composable() () -> Unit = {
    Text(text = "确定永久删除账号？")
  }
  /**
   * The confirm label repeats "永久" (permanently), so the irreversible step is named on the button
   * itself.
   */
  internal val deleteAccountConfirmButton: @Composable() RowScope.() -> Unit = {
    Text(text = "永久删除账号")
  }
  /**
   * This header is sized for a lazy list at 22 sp, with 10 dp of bottom padding to set it apart
   * from the entries below.
   */
  internal val helpCenterHeaderItem: @Composable() LazyItemScope.() -> Unit = {
    Text(text = "帮助中心", modifier = Modifier.padding(bottom = 10.dp), fontSize = 22.sp, fontWeight
        = FontWeight.Black)
  }
  /**
   * The icon and text sit directly side by side with no padding between them, unlike
   * saveQrCodeButton, which adds a 4 dp gap.
   */
  internal val markAllReadButton: @Composable() RowScope.() -> Unit = {
    Icon(imageVector = Icons.Rounded.DoneAll, contentDescription = null)
    Text(text = "全部已读")
  }
  /**
   * Full width plus centered alignment keeps the empty-list message horizontally centered within
   * the list item.
   */
  internal val noNotificationsItem: @Composable() LazyItemScope.() -> Unit = {
    Text(text = "暂无消息", modifier = Modifier.fillMaxWidth().padding(40.dp), color = WelveNixColors.Muted,
        textAlign = TextAlign.Center)
  }
}
