/*
 * Drives sign-up, sign-in and sign-out through MainActivity using the signUp, signIn and
 * signInToMain helpers, and asserts on the messages and screens that result.
 * SessionRestoreFlowTest instead stores a session through a separate container before any activity
 * exists, so MainActivity has to restore that session on launch. In both classes the backend rule
 * has order 0 so that it wraps the activity or compose rule.
 */
package com.welvenix.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welvenix.app.BackendRule.Companion.SEED_PASSWORD
import com.welvenix.app.BackendRule.Companion.SEED_PHONE
import com.welvenix.app.model.AuthState
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AuthFlowTest {
    @get:Rule(order = 0)
    val backendRule = BackendRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun signUpOpensTheMainScreenWithTheName() {
        // randomPhone supplies a number the backend has not seen, so sign-up succeeds, and the
        // chosen name then shows under the 我的 tab.
        rule.signUp(randomPhone(), "secret1", "新店主")
        rule.waitForText("工作台")
        rule.onNodeWithText("我的").performClick()
        rule.waitForText("新店主")
    }

    @Test
    fun signUpRefusesATakenPhoneAndAShortPassword() {
        // SEED_PHONE is already registered, so this sign-up is refused. A five-character password
        // then fails the six-character minimum.
        rule.signUp(SEED_PHONE, "secret1", "重复")
        rule.waitForText("这个手机号已经注册，请直接登录")
        rule.signUp(randomPhone(), "12345", "短密码")
        rule.waitForText("密码至少需要 6 位")
    }

    @Test
    fun signInAsTheSeedUserAndDismissAWrongPassword() {
        rule.signIn(SEED_PHONE, "wrong-pass")
        rule.waitForText("手机号或密码不正确")
        // Dismissing the error must remove its text before the correct password is tried.
        rule.onNodeWithText("关闭").performScrollTo().performClick()
        assertFalse(rule.hasText("手机号或密码不正确"))
        rule.signIn(SEED_PHONE, SEED_PASSWORD)
        rule.waitForText("工作台")
    }

    @Test
    fun signOutReturnsToSignInAndARestartStaysSignedOut() {
        rule.signInToMain()
        // This is the same ViewModel instance the activity uses, so its scope and workspace state
        // reflect what the screen did.
        val vm = ViewModelProvider(rule.activity)[AppViewModel::class.java]
        // A workspace refresh that ends after the sign-out leaves the workspace cleared.
        try {
            // holdRest keeps REST replies pending, so the refresh started by the retry is still
            // running when the user signs out. The finally block releases it even if a step
            // throws, so later tests are not left waiting.
            backendRule.backend.holdRest = true
            rule.onNodeWithContentDescription("重试").performClick()
            rule.onNodeWithText("我的").performClick()
            rule.onNodeWithText("退出登录").performClick()
            rule.waitForText("登录")
        } finally {
            backendRule.backend.holdRest = false
        }
        // Waits until every coroutine in the ViewModel scope has finished, so the late refresh has
        // completed before the workspace is checked.
        rule.waitOnMainLooper { vm.viewModelScope.coroutineContext.job.children.none() }
        assertEquals(WorkspaceUiState.Idle, vm.workspace.value)
        // A new container reads whatever session storage the sign-out left behind, and restore
        // must find no session there.
        val restarted = BackendRule.newContainer().sessionManager
        runBlocking { restarted.restore() }
        assertEquals(AuthState.SignedOut, restarted.state.value)
    }
}

@RunWith(AndroidJUnit4::class)
class SessionRestoreFlowTest {
    @get:Rule(order = 0)
    val backendRule = BackendRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    @Test
    fun aStoredSessionShowsTheSplashThenTheMainScreen() {
        // Signing in through a separate container stores a session before MainActivity is
        // launched.
        runBlocking { BackendRule.newContainer().sessionManager.signIn(SEED_PHONE, SEED_PASSWORD) }
        // The stand-in serves one request at a time: holding it keeps the restore on the splash.
        val scenario = synchronized(backendRule.backend) {
            ActivityScenario.launch(MainActivity::class.java).also {
                assertTrue(rule.hasText("WelveNix") && !rule.hasText("登录"))
            }
        }
        // Leaving the synchronized block lets the restore complete. The main screen appears
        // without the phone field, and use closes the scenario afterwards.
        scenario.use {
            rule.waitForText("工作台")
            assertFalse(rule.hasText("手机号"))
        }
    }
}
