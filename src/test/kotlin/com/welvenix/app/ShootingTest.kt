/*
 * Drives the shooting flow of MainActivity under Robolectric, through Compose semantics for the UI
 * and Robolectric shadows for permission requests, activity results and content-resolver inserts.
 * The backend rule is ordered before the compose rule, so the backend address is set before the
 * activity starts. signIn binds a fresh user to the seed merchant and opens the scripts tab, start
 * opens a script and taps start, and shoot grants camera and microphone first and then does both.
 * vm, draft and takes read live view-model state on each access, so draft and takes throw whenever
 * no shoot draft is open.
 */
package com.welvenix.app

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions.GetTextLayoutResult
import androidx.compose.ui.semantics.SemanticsProperties.ProgressBarRangeInfo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ShootingTest {
    @get:Rule(order = 0)
    val backendRule = BackendRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val backend get() = backendRule.backend
    /**
     * ViewModelProvider returns the instance the activity already holds, so the tests act on the
     * same state the screen shows.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]
    private val draft get() = vm.shootDraft.value!!
    private val cake = "招牌草莓蛋糕制作"
    private val line1 = "奶油要抹得又平又匀。"
    /**
     * Returns the takes of the first segment; getValue throws if that segment has no entry in the
     * map.
     */
    private val takes get() = draft.takes.getValue(draft.segments[0].id)

    /**
     * Builds a backend row in which every value is a JSON string.
     */
    private fun row(vararg p: Pair<String, String>) = JsonObject(p.associate { (k, v) -> k to JsonPrimitive(v) })

    /**
     * A fresh bound user finds every seed script still pending, so these tests never change the
     * seed user's progress; returns that user's id.
     */
    private fun signIn(): String {
        rule.signInToMain(BackendRule.newBoundUser(), "secret1")
        click("脚本")
        return vm.container.sessionManager.currentUserId()!!
    }

    /**
     * performScrollToNode throws while the list does not yet hold the node, and runCatching turns
     * that into a retry until the 15-second timeout.
     */
    private fun scrollTo(node: SemanticsMatcher) =
        rule.waitUntil(15_000) { runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(node) }.isSuccess }

    private fun start(title: String = cake) {
        scrollTo(hasText(title))
        click(title)
        rule.waitForText("开始拍摄")
        rule.onNodeWithText("开始拍摄").performScrollTo().performClick()
        rule.waitForIdle()
    }

    /**
     * Granting both permissions before start means no permission request opens, so the camera
     * preview comes up at once.
     */
    private fun shoot(): String {
        shadowOf(rule.activity.application).grantPermissions(CAMERA, RECORD_AUDIO)
        return signIn().also { start() }
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick().also { rule.waitForIdle() }

    private fun icon(name: String) = rule.onNodeWithContentDescription(name).performClick().also { rule.waitForIdle() }

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun record() {
        click("录制")
        click("停止")
    }

    /**
     * Searches the classic View hierarchy under the decor view for matching text, which Compose
     * semantics queries do not cover.
     */
    private fun preview(text: String) =
        ArrayList<View>().also { rule.activity.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()

    /**
     * Runs the GetTextLayoutResult action on the first script line and reads its font size in sp;
     * one A+ reads 24 and two A- then read 20, so each tap moves the size by 2.
     */
    private fun fontSize() = mutableListOf<TextLayoutResult>()
        .also { rule.onNodeWithText(line1).fetchSemanticsNode().config[GetTextLayoutResult].action!!(it) }[0].layoutInput.style.fontSize.value

    /**
     * Takes the permission request that Robolectric captured, checks that it asks for camera then
     * microphone, and answers it with 0 (granted) or -1 (denied) for each name, granting the
     * permissions on the shadow first when the answer is yes.
     */
    private fun answerPermissions(granted: Boolean) {
        val request = shadowOf(rule.activity).nextStartedActivityForResult.intent
        val names = request.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        assertEquals(listOf(CAMERA, RECORD_AUDIO), names.toList())
        if (granted) shadowOf(rule.activity.application).grantPermissions(*names)
        val answer = Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(2) { if (granted) 0 else -1 })
        shadowOf(rule.activity).receiveResult(request, RESULT_OK, answer)
    }

    @Test
    fun noSegmentsIsRefusedAndARefusedPermissionIsAskedAgain() {
        val uid = signIn()
        // Binds this user to a merchant of their own that owns only a published script without
        // segments, so starting it must be refused.
        backend.put("merchant_members", row("id" to "m$uid", "user_id" to uid, "merchant_id" to "m$uid"))
        backend.put("scripts", row("id" to "s$uid", "merchant_id" to "m$uid", "title" to "空脚本", "status" to "published", "updated_at" to "2030-01-01T00:00:00Z"))
        rule.runOnUiThread { vm.refreshWorkspace() }
        start("空脚本")
        rule.waitForText("脚本没有可拍摄分段")
        assertNull(vm.shootDraft.value)
        // Closes the detail of the empty script so that start can open the seed script next.
        rule.runOnUiThread { vm.closeScriptDetail() }
        start()
        answerPermissions(granted = false)
        assertFalse(preview("摄像头"))
        // After a refusal the screen offers to ask again, and a second, granted answer removes
        // that button and shows the rear preview.
        click("开启权限")
        answerPermissions(granted = true)
        assertTrue(count("开启权限") == 0 && preview("后置摄像头"))
    }

    @Test
    fun takesSegmentsAndPrompter() {
        shoot()
        icon("切换摄像头")
        assertTrue(preview("前置摄像头"))
        // Two recordings give the first segment two takes, stored as files under filesDir/shoots/.
        record()
        record()
        val (one, two) = takes
        assertTrue(two.filePath.startsWith("${rule.activity.filesDir}/shoots/") && rule.hasText("第 2 条", true) && rule.hasText("已拍"))
        // Deleting to retake removes only the latest take and its file, leaving the first take
        // alone.
        click("删除重拍")
        assertTrue(!File(two.filePath).exists() && takes == listOf(one))
        click("回看本段")
        // Opening the review adds a second node with the same label.
        assertEquals(2, count("回看本段"))
        click("关闭")
        icon("上一段")
        // Keeping the take moves on to the next segment; stepping forward and back then shows the
        // first line again, marked as kept.
        click("保留本段")
        rule.waitForText("新鲜草莓一颗颗摆上去。")
        icon("下一段")
        icon("上一段")
        assertTrue(rule.hasText(line1) && rule.hasText("已保留", true))
        icon("下一段")
        click("1")
        click("A+")
        assertEquals(24f, fontSize())
        click("A-")
        click("A-")
        assertEquals(20f, fontSize())
        // A registered content URI stands for the gallery pick, and answering the picker's result
        // with it makes the app copy its bytes into a new take.
        val picked = Uri.parse("content://media/external/video/media/7")
        shadowOf(rule.activity.contentResolver).registerInputStream(picked, "picked".byteInputStream())
        click("相册选视频")
        shadowOf(rule.activity).run { receiveResult(nextStartedActivityForResult.intent, RESULT_OK, Intent().setData(picked)) }
        // The picked take appears only after the copy, so the test waits until there are two takes
        // before reading the file.
        rule.waitUntil { takes.size == 2 }
        assertEquals("picked", File(takes[1].filePath).readText())
    }

    @Test
    fun tipsAndCloseDialogs() {
        shoot()
        click("拍摄提示")
        click("知道了")
        // Dismissing the tips leaves only the button that bears that label.
        assertEquals(1, count("拍摄提示"))
        icon("关闭")
        click("继续拍")
        assertTrue(count("退出本次拍摄？") == 0 && rule.hasText("提交素材"))
        // The back button opens the same exit dialog as the close icon, and confirming it drops
        // the draft.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        click("退出拍摄")
        assertTrue(vm.shootDraft.value == null && !rule.hasText("提交素材"))
    }

    @Test
    fun submitUploadsOnceCompleteAndARetryKeepsTheGallerySave() {
        val uid = shoot()
        // One take covers only the first of the two segments, so submitting is refused with the
        // keep-every-segment message.
        record()
        click("提交素材")
        rule.waitForText("请先为每个分段保留一条视频")
        click("返回检查")
        click("保留本段")
        record()
        // Unbound, the server refuses the shoot after the gallery save and the uploads.
        backend.put("merchant_members", row("id" to uid, "user_id" to uid, "merchant_id" to "none"))
        synchronized(backend) {
            // A second tap before the first progress report starts no second upload.
            rule.runOnUiThread { repeat(2) { vm.submitShoot() } }
            // At the first progress report, "1 / 2", the first segment's name and exactly one
            // progress bar are showing, and the close icon opens no exit dialog while the upload
            // runs.
            rule.waitForText("1 / 2")
            assertTrue(rule.hasText("正在上传：抹面") && rule.onAllNodes(SemanticsMatcher.keyIsDefined(ProgressBarRangeInfo)).fetchSemanticsNodes().size == 1)
            icon("关闭")
            assertEquals(0, count("退出本次拍摄？"))
        }
        // The refusal from the server reaches the screen as text containing HTTP 404.
        rule.waitUntil(15_000) { rule.hasText("HTTP 404", substring = true) }
        // Rebinding the user to the seed merchant lets the second submit succeed.
        backend.put("merchant_members", row("id" to uid, "user_id" to uid, "merchant_id" to BackendRule.SEED_MERCHANT))
        click("返回检查")
        click("提交素材")
        rule.waitForText("素材已提交，运营开始精剪")
        // Two segments and two submits give two gallery inserts in all, so the retry saved nothing
        // to the gallery a second time.
        val inserts = shadowOf(rule.activity.applicationContext.contentResolver).insertStatements
        assertEquals(2, inserts.count { it.uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI })
        // Exactly one shoot exists for this user after the retry; it is in editing and has one
        // material per segment.
        val shoot = backend.rows("shoots").single { it["merchant_user_id"] == JsonPrimitive(uid) }
        assertEquals(JsonPrimitive("editing"), shoot["status"])
        assertEquals(2, backend.rows("materials").count { it["shoot_id"] == shoot["id"] })
        click("返回工作台")
        assertNull(vm.shootDraft.value)
        scrollTo(hasText(cake).and(hasText("精剪中")))
    }

    @Test
    fun draftRulesAndMovesStopAtTheEnds() {
        shoot()
        record()
        record()
        val kept = takes
        // latestTake returns the last take recorded, and returns null for a segment without takes.
        assertTrue(draft.latestTake(draft.segments[0].id) == kept[1] && draft.latestTake(draft.segments[1].id) == null)
        // A draft is complete only when it has segments and every segment has a take; an empty
        // segment list is never complete.
        assertFalse(draft.complete || draft.copy(segments = emptyList()).complete)
        assertNull(draft.copy(currentIndex = 2).currentSegment)
        rule.runOnUiThread {
            // With two segments, jumping 5 ahead stops at index 1, and discarding there, where
            // there is no take, deletes no file from the first segment.
            vm.jumpShootSegment(5)
            vm.discardLatestShootTake()
        }
        assertTrue(draft.currentSegment == draft.segments[1] && draft.latestTake(draft.segments[1].id) == null && File(kept[1].filePath).exists())
        record()
        assertTrue(draft.complete)
        // Jumping back by 3 from index 1 stops at 0 and leaves the first segment's takes
        // unchanged.
        rule.runOnUiThread { vm.jumpShootSegment(-3) }
        assertTrue(draft.currentIndex == 0 && takes == kept)
    }
}
