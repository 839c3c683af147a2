/*
 * Tests permanent account deletion from the 我的 tab on a 2400dp-tall screen. One test deletes a
 * newly bound user and checks that the backend lost exactly that user while the seed user and its
 * shoots remain. It then signs up again with the same phone and expects an empty account. The
 * other test revokes the session token on the server first, so the deletion fails and its message
 * appears on the main screen.
 */
package com.welvenix.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welvenix.app.BackendRule.Companion.SEED_PASSWORD
import com.welvenix.app.BackendRule.Companion.SEED_PHONE
import com.welvenix.app.core.network.SupabaseAuthApi
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2400dp")
class DeleteAccountTest {
    @get:Rule(order = 0)
    val backendRule = BackendRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * index chooses among nodes that share a text, because the confirm button repeats the entry's
     * label.
     */
    private fun click(text: String, index: Int = 0) = rule.onAllNodesWithText(text)[index].performClick()

    private fun openDeleteDialog() {
        // A 我知道了 notice appears after sign-in and has to be dismissed before the 我的 tab can be
        // used.
        rule.waitForText("我知道了")
        click("我知道了")
        click("我的")
        click("永久删除账号")
        rule.waitForText("确定永久删除账号？")
    }

    @Test
    fun deletingTheAccountSignsOutAndTheSamePhoneStartsClean() {
        val backend = backendRule.backend
        val phone = BackendRule.newBoundUser()
        rule.signIn(phone, "secret1")
        openDeleteDialog()
        // Cancelling closes the dialog without deleting, and the dialog is then opened again.
        click("取消")
        assertFalse(rule.hasText("确定永久删除账号？"))
        click("永久删除账号")
        val usersBefore = backend.rows("users").size
        // Index 1 is the dialog's confirm button; index 0 is the entry underneath the dialog.
        click("永久删除账号", 1)
        rule.waitForText("没有账号？注册")
        assertEquals(usersBefore - 1, backend.rows("users").size)
        // The seed user and its three shoots must survive another user's deletion.
        assertTrue(backend.rows("users").any { it["email"].toString().contains(SEED_PHONE) })
        assertEquals(3, backend.rows("shoots").count { it["merchant_user_id"].toString().contains("11111111-") })

        rule.signUp(phone, "secret1", "又来了")
        // The re-registered phone starts with zero unread items, no leftover deleting notice and
        // none of the earlier account's points.
        rule.waitForText("0 条未读")
        assertFalse(rule.hasText("正在删除账号"))
        assertFalse(rule.hasText("积分 120"))
    }

    @Test
    fun aFailedDeletionShowsItsMessageOnTheMainScreen() {
        rule.signIn(SEED_PHONE, SEED_PASSWORD)
        openDeleteDialog()
        val session = ViewModelProvider(rule.activity)[AppViewModel::class.java].container.sessionManager
        // Signs out through the auth API using the app's current token, which invalidates the
        // token on the server while the app still holds it.
        runBlocking { SupabaseAuthApi(OkHttpClient(), Json).signOut(session.validAccessToken()) }
        click("永久删除账号", 1)
        rule.waitForText("登录状态已失效，请重新登录")
        // The failure leaves the user on the main screen instead of signing them out.
        assertTrue(rule.hasText("工作台"))
    }
}
