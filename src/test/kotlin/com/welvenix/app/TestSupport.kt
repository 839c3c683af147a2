/*
 * Shared test support: a JUnit rule that starts one backend for the whole JVM and clears the
 * stored session before each test, plus ComposeTestRule extensions that wait for text, check for
 * text, type into fields and sign in or sign up through the screens. The wait helpers poll the
 * semantics tree and fail through waitUntil when their timeout, 15 seconds by default, runs out.
 * newBoundUser and newContainer let tests set up users and restarted containers without going
 * through the UI.
 */
package com.welvenix.app

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.welvenix.app.core.config.AppConfig
import com.welvenix.app.core.network.SupabaseAuthApi
import com.welvenix.stubs.backend.BackendStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * Starts the backend stand-in once per JVM on a free port, points AppConfig at it (before AppConfig
 * is first read), and clears any stored session before each test. Order it before the compose rule.
 */
class BackendRule : TestRule {
    /**
     * Every rule instance returns the same backend, so rows and settings a test changes stay
     * visible to later tests.
     */
    val backend: BackendStandIn get() = shared

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            // Reading shared forces the lazy start and the system properties before the test
            // builds anything that reads AppConfig; the sign-out through a fresh container then
            // clears the stored session so no test starts signed in.
            shared
            runBlocking { newContainer().sessionManager.signOut() }
            base.evaluate()
        }
    }

    companion object {
        const val SEED_PHONE = "13800000000"
        const val SEED_PASSWORD = "secret123"

        /**
         * The lazy block runs once per JVM; start(0) takes a free port and returns the server
         * address, which serves both the auth URL and the web API URL.
         */
        private val shared: BackendStandIn by lazy {
            BackendStandIn().also { backend ->
                val url = backend.start(0)
                System.setProperty("welvenix.supabaseUrl", url)
                System.setProperty("welvenix.webApiBaseUrl", url)
            }
        }

        const val SEED_MERCHANT = "aaaaaaaa-0000-4000-8000-000000000001"

        /**
         * Signs up a fresh user (password secret1) bound to the seed merchant: the seed scripts are
         * all pending for them, so a test may shoot or edit without touching the seed user's data.
         */
        fun newBoundUser(): String {
            // Signs up directly over HTTP instead of through the screens; ignoreUnknownKeys lets
            // the reply carry extra fields, and the !! fails the setup when the reply has no user.
            val phone = randomPhone()
            val user = runBlocking {
                SupabaseAuthApi(OkHttpClient(), Json { ignoreUnknownKeys = true }).signUp(AppConfig.fakeEmail(phone), "secret1", phone, "店员")
            }.user!!
            // The membership row uses the user id as its own id, so writing a row with that id
            // replaces the binding.
            shared.put("merchant_members", buildJsonObject { put("id", user.id); put("user_id", user.id); put("merchant_id", SEED_MERCHANT) })
            return phone
        }

        /** A second container on the same storage: what the app builds after a restart. */
        fun newContainer() = AppContainer(ApplicationProvider.getApplicationContext())
    }
}

fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Waits for [condition], running the main looper first: the view model resumes there, which waitUntil alone does not run here. */
fun ComposeTestRule.waitOnMainLooper(timeoutMillis: Long = 15_000, condition: () -> Boolean) =
    waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idle(); condition() }

/**
 * Checks once without waiting, so callers wait for the screen to settle first.
 */
fun ComposeTestRule.hasText(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.type(field: String, text: String) {
    // The field is scrolled into view and emptied first, so the typed text replaces any value that
    // was already there.
    onNodeWithText(field).performScrollTo().performTextClearance()
    onNodeWithText(field).performTextInput(text)
}

fun ComposeTestRule.signIn(phone: String, password: String) {
    // Waits until the login screen shows before typing, because the app may still be restoring a
    // session.
    waitForText("登录")
    type("手机号", phone)
    type("密码", password)
    onNodeWithText("登录").performScrollTo().performClick()
}

/** Signs in and closes the announcement that covers the main screen after sign-in. */
fun ComposeTestRule.signInToMain(phone: String = BackendRule.SEED_PHONE, password: String = BackendRule.SEED_PASSWORD) {
    signIn(phone, password)
    waitForText("我知道了")
    onNodeWithText("我知道了").performClick()
}

fun ComposeTestRule.signUp(phone: String, password: String, name: String) {
    waitForText("WelveNix")
    // The sign-up form is the one that shows the name field; without it, the link switches from
    // login to sign-up first.
    if (!hasText("称呼")) onNodeWithText("没有账号？注册").performScrollTo().performClick()
    type("手机号", phone)
    type("密码", password)
    type("称呼", name)
    onNodeWithText("注册").performScrollTo().performClick()
}

/**
 * Gives an 11-digit number, for example "139" followed by 12345678, that differs from SEED_PHONE.
 */
fun randomPhone() = "139" + (10_000_000..99_999_999).random()
