/*
 * Launches MainActivity against the test backend and checks the first screen. It must be in
 * sign-in mode with its fields and policy links, the privacy link must open the configured URL,
 * and the register link must switch the form to sign-up.
 */
package com.welvenix.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welvenix.app.core.config.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    /**
     * Order 0 makes this the outer rule, so the backend is set up before the activity rule starts
     * MainActivity and torn down after it.
     */
    @get:Rule(order = 0)
    val backendRule = BackendRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnSignInAndSwitchesToSignUp() {
        rule.waitForText("登录")
        listOf("手机号", "密码", "隐私政策", "用户协议").forEach { assertTrue(it, rule.hasText(it)) }
        // The name field (称呼) exists only in sign-up mode, so its absence confirms the screen
        // opened in sign-in mode.
        assertFalse(rule.hasText("称呼"))

        rule.onNodeWithText("隐私政策").performScrollTo().performClick()
        // Robolectric records started intents instead of running them, so the next recorded
        // intent's data must equal the policy URL.
        assertEquals(AppConfig.privacyPolicyUrl, shadowOf(rule.activity).nextStartedActivity.dataString)

        rule.onNodeWithText("没有账号？注册").performScrollTo().performClick()
        assertTrue(rule.hasText("称呼"))
        assertTrue(rule.hasText("注册"))
    }
}
