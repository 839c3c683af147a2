/*
 * Compose UI tests of the main screens of MainActivity: dashboard, scripts and deliveries tabs,
 * empty states for a new account, notifications, the announcement, the support sheet and the help
 * centre. The tall screen qualifier gives the screen a height of 2400dp. The backend rule is
 * ordered before the compose rule, so the backend address is set before the activity starts. Tests
 * that change shared rows, such as notifications or announcements, put them back in finally,
 * because later tests read the same backend.
 */
package com.welvenix.app

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welvenix.app.BackendRule.Companion.SEED_PASSWORD
import com.welvenix.app.BackendRule.Companion.SEED_PHONE
import com.welvenix.app.core.config.AppConfig
import com.welvenix.app.core.network.SupabaseAuthApi
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2400dp")
class WorkspaceTest {
    @get:Rule(order = 0)
    val backendRule = BackendRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val backend get() = backendRule.backend

    /**
     * Clicks the first of all matches, since a label may appear on more than one node at a time.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text)[0].performClick()

    private fun signInSeedUser() {
        // The points line shows only once the dashboard data has loaded, so the checks that follow
        // see real content.
        rule.signInToMain()
        rule.waitForText("积分 120")
    }

    @Test
    fun theDashboardShowsTheMerchantAndKeepsItsDataWhenARefreshFails() {
        signInSeedUser()
        listOf("小明烘焙", "2 条未读", "待拍摄", "精剪中", "已交付", "上传日常素材", "专属客服").forEach { assertTrue(it, rule.hasText(it)) }
        val session = ViewModelProvider(rule.activity)[AppViewModel::class.java].container.sessionManager
        // Revoking the session on the server makes the next refresh fail; the screen then shows
        // the expired-session message and keeps the merchant it already had, along with the retry
        // button.
        runBlocking { SupabaseAuthApi(OkHttpClient(), Json).signOut(session.validAccessToken()) }
        rule.onNodeWithContentDescription("重试").performClick()
        rule.waitForText("登录状态已失效，请重新登录")
        assertTrue(rule.hasText("小明烘焙"))
        assertTrue(rule.hasText("重试"))
    }

    @Test
    fun theScriptsAndDeliveriesTabsListTheSeedData() {
        signInSeedUser()
        click("脚本")
        val titles = listOf("新品可颂上架", "清晨备料的一天", "招牌草莓蛋糕制作", "周末下午茶套餐")
        rule.waitForText(titles[0])
        // Top edges that are already sorted show the four cards laid out in the repository's
        // order.
        val tops = titles.map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        listOf("待拍摄", "被打回", "精剪中", "已交付", "打回原因：第2段光线太暗，请在明亮处重拍").forEach { assertTrue(it, rule.hasText(it)) }
        click("成片")
        rule.waitForText("周末下午茶套餐")
        assertTrue(rule.hasText("未发布"))
    }

    @Test
    fun aNewAccountSeesEmptyListsAndItsProfile() {
        val phone = randomPhone()
        // A new account has no scripts, deliveries or notifications, so each tab shows its empty
        // text, and the profile shows the name and phone used at sign-up.
        rule.signUp(phone, "secret1", "新人")
        rule.waitForText("我知道了")
        click("我知道了")
        rule.waitForText("0 条未读")
        click("0 条未读")
        rule.waitForText("暂无消息")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        click("脚本")
        rule.waitForText("暂时没有脚本")
        click("成片")
        rule.waitForText("暂时没有成片")
        click("我的")
        listOf("账号与服务", "新人", phone, "帮助中心", "退出登录", "永久删除账号").forEach { assertTrue(it, rule.hasText(it)) }
    }

    @Test
    fun notificationsAreMarkedReadOneByOneAndAll() {
        // The rows are saved first and written back in finally, so later tests again start with
        // two unread notifications.
        val original = backend.rows("notifications")
        try {
            signInSeedUser()
            click("2 条未读")
            rule.waitForText("拍摄需要重拍")
            click("拍摄需要重拍")
            rule.waitForText("1 条未读")
            // Opening one notification sets its read_at on the server, and the unread count drops
            // from 2 to 1.
            val read = backend.rows("notifications").first { it["id"].toString().contains("000000000002") }
            assertTrue(read["read_at"] !is JsonNull)
            click("全部已读")
            rule.waitForText("0 条未读")
        } finally {
            original.forEach { backend.put("notifications", it) }
        }
    }

    @Test
    fun theAnnouncementCoversTheScreenUntilDismissedAndShowsItsTextWhenTheImageFails() {
        // The image URL points to a missing file, so the image fails to load and the announcement
        // falls back to its body text; at priority 50 it is the one that shows.
        val id = "a0a0a0a0-0000-4000-8000-0000000000a1"
        fun announce(active: Boolean) = backend.put("app_announcements", buildJsonObject {
            put("id", id); put("title", "图片公告"); put("body", "图片加载失败时显示文字")
            put("image_url", "${AppConfig.supabaseUrl}/static/missing.png"); put("target_app", "all")
            put("is_active", active); put("priority", 50); put("updated_at", "2025-06-01T00:00:00Z")
        })
        announce(true)
        try {
            rule.signIn(SEED_PHONE, SEED_PASSWORD)
            rule.waitForText("图片加载失败时显示文字")
            click("我知道了")
            // After being dismissed, the announcement stays hidden for the rest of the session,
            // even after a refresh; a sign-out and a new sign-in show it again.
            rule.onNodeWithContentDescription("重试").performClick()
            rule.waitForText("积分 120")
            assertFalse(rule.hasText("图片公告"))
            click("我的")
            click("退出登录")
            rule.signIn(SEED_PHONE, SEED_PASSWORD)
            rule.waitForText("图片公告")
        } finally {
            announce(false)
        }
    }

    @Test
    fun theSupportSheetCopiesTheIdOpensTheContactAndSavesTheQrCode() {
        signInSeedUser()
        click("专属客服")
        rule.waitForText("小维客服")
        listOf("添加您的专属客服经理", "有问题，直接找我", "🎬 拍摄前先通读脚本").forEach { assertTrue(it, rule.hasText(it)) }
        click("复制微信号：welvenix-help")
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("welvenix-help", clipboard.primaryClip!!.getItemAt(0).text)
        click("一键加客服")
        assertEquals("https://studio-app.example/support/contact", shadowOf(rule.activity).nextStartedActivity.dataString)
        // The save button is waited on until it is no longer disabled before the tap, which should
        // then add exactly one insert to the content resolver.
        rule.waitUntil(10_000) {
            SemanticsProperties.Disabled !in rule.onNodeWithText("保存二维码", useUnmergedTree = false).fetchSemanticsNode().config
        }
        click("保存二维码")
        rule.waitForIdle()
        assertEquals(1, shadowOf(rule.activity.contentResolver).insertStatements.size)
    }

    @Test
    fun theHelpCentreOpensAndClosesAnswersAndLeadsToSupport() {
        signInSeedUser()
        click("我的")
        click("帮助中心")
        rule.waitForText("怎么开始拍摄？")
        val answer = "进入脚本详情，确认文案后点击“开始拍摄”。"
        // Tapping a question a second time hides its answer again.
        click("怎么开始拍摄？")
        assertTrue(rule.hasText(answer, substring = true))
        click("怎么开始拍摄？")
        assertFalse(rule.hasText(answer, substring = true))
        click("还没解决，找专属客服")
        rule.waitForText("小维客服")
    }
}
