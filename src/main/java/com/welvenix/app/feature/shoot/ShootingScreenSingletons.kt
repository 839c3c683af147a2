/*
 * Holds the fixed labels and icons that ShootingScreen passes into its buttons and icon buttons
 * and into its tips, exit and replay dialogs. RowScope lambdas fill Button, TextButton and
 * OutlinedButton content slots. Lambdas with no receiver fill IconButton content or an AlertDialog
 * title or text slot. None of them reads or holds state, so each one draws the same output every
 * time.
 */
package com.welvenix.app.feature.shoot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.FlipCameraAndroid
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.NavigateBefore
import androidx.compose.material.icons.rounded.NavigateNext
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Each lambda is built once when this object loads, so every caller gets the same instance on each
 * recomposition.
 */
internal object ShootingScreenSingletons {
    /**
     * Icon-only controls carry a contentDescription, since no text labels them for screen readers.
     */
    val previousSegmentIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.NavigateBefore,
            contentDescription = "上一段",
            modifier = Modifier.size(36.dp),
            tint = Color.White,
        )
    }

    /**
     * This uses the same 36 dp size and white tint as previousSegmentIcon, so the two arrows
     * beside the record button match.
     */
    val nextSegmentIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.NavigateNext,
            contentDescription = "下一段",
            modifier = Modifier.size(36.dp),
            tint = Color.White,
        )
    }

    /**
     * Null contentDescription keeps screen readers from announcing the icon on top of the Text
     * beside it, which already names the action.
     */
    val pickFromGalleryButton: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Rounded.Folder, contentDescription = null)
        Text(text = "相册选视频", modifier = Modifier.padding(start = 5.dp))
    }

    /**
     * It follows the same icon-then-text layout, with a 5 dp gap, as pickFromGalleryButton.
     */
    val replayTakeButton: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Rounded.PlayArrow, contentDescription = null)
        Text(text = "回看本段", modifier = Modifier.padding(start = 5.dp))
    }

    /**
     * The red text marks the destructive choice in this pair; the neutral option follows.
     */
    val exitShootingButton: @Composable RowScope.() -> Unit = {
        Text(text = "退出拍摄", color = Color.Red)
    }

    /**
     * This is the neutral choice next to exitShootingButton; picking it only closes the exit
     * dialog.
     */
    val keepShootingButton: @Composable RowScope.() -> Unit = {
        Text(text = "继续拍")
    }

    val exitDialogTitle: @Composable () -> Unit = {
        Text(text = "退出本次拍摄？")
    }

    /**
     * It has no receiver because it fills the exit dialog's text slot, paired with exitDialogTitle
     * in the title slot.
     */
    val exitDialogText: @Composable () -> Unit = {
        Text(text = "退出后本次未提交的拍摄进度不会进入后台。已拍文件仍保存在 App 本地目录。")
    }

    /**
     * This is the only button in the tips dialog, and tapping it just closes the dialog.
     */
    val tipsDismissButton: @Composable RowScope.() -> Unit = {
        Text(text = "知道了")
    }

    val tipsDialogTitle: @Composable () -> Unit = {
        Text(text = "拍摄提示")
    }

    /**
     * The White tint assumes a dark backdrop behind these controls.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = "关闭",
            tint = Color.White,
        )
    }

    /**
     * It has no size modifier, so it keeps Icon's default size, unlike the 36 dp segment arrows.
     */
    val switchCameraIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.FlipCameraAndroid,
            contentDescription = "切换摄像头",
            tint = Color.White,
        )
    }

    /**
     * A- and A+ make the prompter text smaller and larger; their white text sits on the
     * translucent black prompter band.
     */
    val smallerPrompterButton: @Composable RowScope.() -> Unit = {
        Text(text = "A-", color = Color.White)
    }

    val largerPrompterButton: @Composable RowScope.() -> Unit = {
        Text(text = "A+", color = Color.White)
    }

    /**
     * This label sits on the button that asks for camera and microphone permission again after a
     * refusal.
     */
    val grantPermissionButton: @Composable RowScope.() -> Unit = {
        Text(text = "开启权限")
    }

    /**
     * Completed uploads use this label for the button that calls onClose.
     */
    val backToWorkspaceButton: @Composable RowScope.() -> Unit = {
        Text(text = "返回工作台")
    }

    /**
     * Failed uploads use this label for the button that calls onResetUploadState.
     */
    val backToReviewButton: @Composable RowScope.() -> Unit = {
        Text(text = "返回检查")
    }

    /**
     * This label is shown only while the latest take of the segment has not been kept.
     */
    val keepTakeButton: @Composable RowScope.() -> Unit = {
        Text(text = "保留本段")
    }

    /**
     * Red flags deletion, while the "保留本段" option above stays neutral.
     */
    val retakeButton: @Composable RowScope.() -> Unit = {
        Text(text = "删除重拍", color = Color.Red)
    }

    /**
     * Same label as the RowScope lambda above, but with no receiver and no icon, so it fits slots
     * that take a plain composable.
     */
    val replayDialogTitle: @Composable () -> Unit = {
        Text(text = "回看本段")
    }
}
