/*
 * Defines each fixed piece of detail-screen UI (back arrows, empty and locked notices, button
 * content, field labels, a spinner) as a lambda held in a val of a Kotlin object, so each lambda
 * is created once and the same instance is reused on every recomposition. Their receiver types
 * decide where they fit: LazyItemScope lambdas can be passed as list items, RowScope lambdas as
 * button content laid out in a row, and plain lambdas as icon or label slots. None of them take
 * parameters or read state; the only shared input is the WelveNixColors palette.
 */
package com.welvenix.app.feature.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welvenix.app.core.ui.WelveNixColors

// Static composable lambdas shared by the detail screens.
internal object DetailScreenSingletons {

    /**
     * AutoMirrored flips the arrow in right-to-left layouts, and the contentDescription "返回"
     * ("back") is what a screen reader announces for it.
     */
    internal val scriptDetailBackIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            tint = Color.White,
            contentDescription = "返回",
        )
    }

    /**
     * Because of the LazyItemScope receiver, this can be handed straight to a lazy list item; the
     * 28dp vertical padding sets the height of the empty-state row.
     */
    internal val noSegmentsItem: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "暂时没有拍摄分段",
            color = WelveNixColors.Muted,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 28.dp),
        )
    }

    /**
     * Modifier order matters: the 16dp horizontal padding comes before background, so the white
     * rounded card is inset from the list edges. The 14dp padding comes after it and pads the text
     * inside the card; swapping the two would put the margin inside the card.
     */
    internal val copyLockedNoticeItem: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "脚本已进入精剪或交付，文案已锁定，避免素材错位。",
            color = WelveNixColors.Muted,
            fontSize = 12.sp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .background(Color.White, RoundedCornerShape(12.dp))
                .padding(14.dp),
        )
    }

    /**
     * The icon's contentDescription is null because the Text beside it already names the action.
     * The 8dp start padding separates the label from the icon in the row.
     */
    internal val editCopyButton: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Rounded.Edit,
            contentDescription = null,
        )
        androidx.compose.material3.Text(
            text = "修改文案与分段",
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 8.dp),
        )
    }

    /**
     * Unlike scriptDetailBackIcon, no tint is set, so the arrow takes its color from the
     * surrounding content color.
     */
    internal val copyEditorBackIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "返回",
        )
    }

    /**
     * Plain Text with no styling, so a text field that uses it as a label can apply its own label
     * style; the other label vals below follow the same pattern.
     */
    internal val fullTextLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "完整文案"
        )
    }

    /**
     * The red tint sets the destructive delete action apart from the other, untinted icons.
     */
    internal val deleteSegmentIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Rounded.Delete,
            contentDescription = "删除",
            tint = Color.Red,
        )
    }

    internal val segmentTitleLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "分段标题"
        )
    }

    /**
     * The label tells the user to type a placeholder when a segment has no voice-over, rather than
     * leaving the field empty.
     */
    internal val spokenTextLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "口播文案；无口播请填写（无口播）"
        )
    }

    internal val sceneHintLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "画面提示"
        )
    }

    internal val angleHintLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "机位提示"
        )
    }

    internal val notesLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "备注"
        )
    }

    /**
     * Same icon-then-text layout as editCopyButton, but with a 6dp gap and normal weight.
     */
    internal val addSegmentButton: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Rounded.Add,
            contentDescription = null,
        )
        androidx.compose.material3.Text(
            text = "增加一段文案",
            modifier = Modifier.padding(start = 6.dp),
        )
    }

    /**
     * The spinner color is taken from the shared palette rather than the theme.
     */
    internal val loadingIndicator: @Composable () -> Unit = {
        androidx.compose.material3.CircularProgressIndicator(
            color = WelveNixColors.Pink
        )
    }

    /**
     * Same content as scriptDetailBackIcon, kept as a separate val.
     */
    internal val deliveryDetailBackIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            tint = Color.White,
            contentDescription = "返回",
        )
    }

    internal val failedScriptDetailBackIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            tint = Color.White,
            contentDescription = "返回",
        )
    }

    /**
     * FontWeight.Black is the heaviest standard weight (900); this button content has text only,
     * with no icon.
     */
    internal val acknowledgeButton: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "我知道了",
            fontWeight = FontWeight.Black,
        )
    }

    internal val backIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
            contentDescription = "返回",
        )
    }

    /**
     * The 18dp size shrinks the icon below Icon's default of 24dp so it fits the button's text
     * line.
     */
    internal val retryButton: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        androidx.compose.material3.Text(
            text = "重试",
            modifier = Modifier.padding(start = 6.dp),
        )
    }
}
