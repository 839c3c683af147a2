/*
 * Tests the script detail screen and the path that saves script copy. The UI tests open scripts
 * from the 脚本 tab as the seed user or a newly bound user. They check loading, failure and retry,
 * segment order, the lock on scripts in editing or delivery, and editing and saving copy. The
 * ViewModel tests drive AppViewModel directly with a separately signed-in container. One test
 * calls the repository's updateScriptCopy and inspects what the backend stored. All writes target
 * SCRIPT, whose segments segments() reads back.
 */
package com.welvenix.app

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welvenix.app.BackendRule.Companion.SEED_PASSWORD
import com.welvenix.app.BackendRule.Companion.SEED_PHONE
import com.welvenix.app.BackendRule.Companion.newBoundUser
import com.welvenix.app.BackendRule.Companion.newContainer
import com.welvenix.app.core.config.AppConfig
import com.welvenix.app.core.network.SupabaseAuthApi
import com.welvenix.app.model.ScriptCardModel
import com.welvenix.app.model.ScriptProgress
import com.welvenix.app.model.ScriptRow
import com.welvenix.app.model.ScriptSegmentRow
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Id of the script whose copy and segments the save tests edit and read back from the backend.
 */
private const val SCRIPT = "bbbbbbbb-0000-4000-8000-000000000001"
/**
 * Placeholder of each spoken-text field, used to locate those fields in the editor.
 */
private const val SPOKEN = "口播文案；无口播请填写（无口播）"
/**
 * LOCKED is the notice a locked detail shows; REFUSED is the error returned when saving is
 * attempted in that state.
 */
private const val LOCKED = "脚本已进入精剪或交付，文案已锁定，避免素材错位。"
private const val REFUSED = "脚本已进入精剪或交付，暂不能修改"
private const val EDIT = "修改文案与分段"

/**
 * A missing key gives null; otherwise the primitive's content is returned as text.
 */
private fun JsonObject.s(key: String) = this[key]?.jsonPrimitive?.content

// A tall screen keeps every segment and editor field composed.
@Config(qualifiers = "w400dp-h2400dp")
@RunWith(AndroidJUnit4::class)
class ScriptDetailTest {
    @get:Rule(order = 0)
    val backendRule = BackendRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    private val backend get() = backendRule.backend

    private fun openScript(phone: String, password: String, title: String) {
        rule.signInToMain(phone, password)
        rule.onNodeWithText("脚本").performClick()
        rule.waitForText(title)
        rule.onNodeWithText(title).performClick()
    }

    /**
     * A new container signed in as a newly bound user, independent of the activity's own session.
     */
    private fun signedIn() = newContainer().also { runBlocking { it.sessionManager.signIn(newBoundUser(), "secret1") } }

    /**
     * Sorts by the numeric value of sequence, so 10 follows 9 instead of 1.
     */
    private fun segments() = backend.rows("script_segments").filter { it.s("script_id") == SCRIPT }.sortedBy { it.s("sequence")!!.toInt() }

    @Test
    fun aDetailShowsASpinnerWhileLoadingAndItsFailureWithRetry() {
        openScript(SEED_PHONE, SEED_PASSWORD, "清晨备料的一天")
        rule.onNodeWithContentDescription("返回").performClick()
        // Holding the backend keeps the detail request pending, so the indeterminate spinner can
        // be asserted before the data arrives.
        synchronized(backend) {
            rule.onNodeWithText("清晨备料的一天").performClick()
            rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
        }
        rule.onNodeWithContentDescription("返回").performClick()
        val session = ViewModelProvider(rule.activity)[AppViewModel::class.java].container.sessionManager
        // Invalidating the token on the server makes the next detail load fail with the
        // expired-session message.
        runBlocking { SupabaseAuthApi(OkHttpClient(), Json).signOut(session.validAccessToken()) }
        rule.onNodeWithText("清晨备料的一天").performClick()
        rule.waitForText("登录状态已失效，请重新登录")
        val loads = backend.requests().size
        rule.onNodeWithText("重试").performClick()
        // The retry must send at least one new request beyond those counted before it.
        rule.waitOnMainLooper(10_000) { backend.requests().size > loads }
    }

    @Test
    fun aCardOpensItsDetailAndBackClosesIt() {
        val text = "每天早上六点，我们开始揉面。\n第一炉面包七点准时出炉。"
        openScript(SEED_PHONE, SEED_PASSWORD, "清晨备料的一天")
        rule.waitForText(text)
        // The card underneath and the detail both show the title and the brief.
        listOf("清晨备料的一天", "展示早上六点开始的备料过程").forEach { assertEquals(2, rule.onAllNodesWithText(it).fetchSemanticsNodes().size) }
        // Segment 1 sits above segment 2, which shows that segments render in sequence order.
        val tops = listOf("第 1 段  揉面", "第 2 段  出炉").map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(tops[0] < tops[1])
        assertTrue(rule.hasText(EDIT) && rule.hasText("开始拍摄"))
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitUntil { !rule.hasText(text) }
    }

    @Test
    fun editingAndDeliveredScriptsAreLocked() {
        openScript(SEED_PHONE, SEED_PASSWORD, "招牌草莓蛋糕制作")
        // A script in editing shows the lock notice and neither the edit button nor the shoot
        // button.
        rule.waitForText(LOCKED)
        assertFalse(rule.hasText(EDIT) || rule.hasText("开始拍摄"))
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("周末下午茶套餐").performClick()
        // A delivered script offers a link to its delivery detail, which the next steps follow.
        rule.waitForText("查看成片")
        assertTrue(rule.hasText(LOCKED) && !rule.hasText(EDIT))
        rule.onNodeWithText("查看成片").performClick()
        rule.waitForText("标记已发布")
    }

    @Test
    fun aPendingScriptsCopyIsSavedUntilAShootIsSubmitted() {
        // Spoken texts before the edit, in sequence order.
        val before = segments().map { it.s("spoken_text")!! }
        val phone = newBoundUser()
        openScript(phone, "secret1", "新品可颂上架")
        rule.waitForText(EDIT)
        rule.onNodeWithText(EDIT).performClick()
        rule.type("完整文案", "改过的完整文案")
        // Replaces the first segment's text, deletes the last segment and appends a new one.
        rule.onAllNodesWithText(SPOKEN)[0].apply { performTextClearance(); performTextInput("改过的第一段") }
        rule.onAllNodesWithContentDescription("删除").onLast().performClick()
        rule.onNodeWithText("增加一段文案").performClick()
        rule.onAllNodesWithText(SPOKEN).onLast().performTextInput("新增的一段")
        rule.onNodeWithText("保存文案").performClick()
        rule.waitForText("文案已保存")
        rule.waitForText("改过的完整文案")
        // If before is [a, b, c], the expected list is [改过的第一段, b, 新增的一段]: the first segment is
        // replaced, the last is dropped and the new one is appended.
        val expected = listOf("改过的第一段") + before.drop(1).dropLast(1) + "新增的一段"
        assertEquals(expected, segments().map { it.s("spoken_text") })
        assertEquals("改过的完整文案", backend.rows("scripts").first { it.s("id") == SCRIPT }.s("full_script_text"))
        // The screen shows the new segment and no longer shows the deleted one.
        assertTrue(rule.hasText("新增的一段") && !rule.hasText(before.last()))
        val uid = backend.rows("users").first { it.s("email") == AppConfig.fakeEmail(phone) }.s("id")
        // Inserting a shoot in editing for this user's script locks the script, so the next save
        // is refused with REFUSED.
        val shoot = """{"id":"${UUID.randomUUID()}","script_id":"$SCRIPT","merchant_user_id":"$uid","status":"editing","started_at":"${Instant.now()}"}"""
        backend.put("shoots", Json.parseToJsonElement(shoot).jsonObject)
        rule.onNodeWithText(EDIT).performClick()
        rule.onNodeWithText("保存文案").performClick()
        rule.waitForText(REFUSED)
    }

    @Test
    fun aDetailClosedWhileItsCopySavesStaysClosed() {
        val model = AppViewModel(signedIn())
        model.openScriptDetail(ScriptCardModel(ScriptRow(SCRIPT, "", updatedAt = ""), ScriptProgress.Pending))
        // openScriptDetail loads on viewModelScope, so the main looper has to run until the state
        // becomes Ready.
        rule.waitOnMainLooper { model.scriptDetail.value is ScriptDetailUiState.Ready }
        val detail = (model.scriptDetail.value as ScriptDetailUiState.Ready).data
        model.saveScriptCopy(detail.fullScriptText, detail.segments)
        // Closes immediately after starting the save; the save's completion must not reopen the
        // detail.
        model.closeScriptDetail()
        // Also waits out the refresh after the save: a write left on the main looper would stall the next test's session.
        rule.waitOnMainLooper {
            model.operation.value == OperationUiState.Success("文案已保存") && model.viewModelScope.coroutineContext.job.children.none()
        }
        assertEquals(ScriptDetailUiState.Closed, model.scriptDetail.value)
    }

    @Test
    fun updateScriptCopySendsSegmentsBySequenceAndBlanksForNulls() {
        // late has sequence 2 and mostly default fields, while early has sequence 1 and every
        // field set. The list passes late first, so the call has to order segments by sequence.
        val late = ScriptSegmentRow(UUID.randomUUID().toString(), SCRIPT, 2, spokenText = "乙", shotType = "close")
        val early = ScriptSegmentRow(UUID.randomUUID().toString(), SCRIPT, 1, "开场", "甲", "门口", "正面", listOf("托盘"), 5, "medium", "慢一点")
        runBlocking { signedIn().merchantRepository.updateScriptCopy(SCRIPT, "全文", listOf(late, early)) }
        val (first, second) = segments()
        assertEquals(listOf(early.id, late.id), listOf(first.s("id"), second.s("id")))
        // props_hint is stored as a JSON array and duration_hint_seconds as a number.
        assertEquals("[\"托盘\"] 5", "${first["props_hint"]} ${first["duration_hint_seconds"]}")
        val blank = """{"title":"","spoken_text":"乙","scene_hint":"","angle_hint":"","props_hint":[],"shot_type":"close","notes":""}"""
        // Removing the keys fixed by the call leaves late's defaults: null text fields are stored
        // as empty strings, props as an empty array, and there is no duration key.
        assertEquals(Json.parseToJsonElement(blank), JsonObject(second - "id" - "script_id" - "sequence"))
    }

    @Test
    fun editingAndDeliveredScriptsAreNotSavedNorSent() {
        val model = AppViewModel(signedIn())
        // Counts save RPCs in the backend's request log.
        val saves = { backend.requests().count { it.contains("rpc/merchant_update_script_copy") } }
        val before = saves()
        listOf(ScriptProgress.Editing, ScriptProgress.Delivered).forEach { progress ->
            model.openScriptDetail(ScriptCardModel(ScriptRow(SCRIPT, "", updatedAt = ""), progress))
            rule.waitOnMainLooper { model.scriptDetail.value is ScriptDetailUiState.Ready }
            model.saveScriptCopy("全文", emptyList())
            // Saves for both editing and delivered progress are refused locally with the same
            // message, and the unchanged count below shows no RPC was sent.
            assertEquals(OperationUiState.Failed(REFUSED), model.operation.value)
        }
        assertEquals(before, saves())
    }
}
