/*
 * Checks how sessions behave against the shared backend: a user signs in or signs up through one
 * container, and a second container on the same storage then calls restore, which shows what
 * survives an app restart. The backend's request log is shared by every test in the JVM, so the
 * tests compare refresh counts before and after a step rather than absolute counts. Tests that
 * shorten the token lifetime put it back to 3600 in finally, so later tests get normal tokens. One
 * test checks how the view model maps API errors to messages.
 */
package com.welvenix.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welvenix.app.BackendRule.Companion.SEED_PASSWORD
import com.welvenix.app.BackendRule.Companion.SEED_PHONE
import com.welvenix.app.BackendRule.Companion.newContainer
import com.welvenix.app.core.network.SupabaseAuthApi
import com.welvenix.app.model.ApiException
import com.welvenix.app.model.AuthState
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SessionRulesTest {
    @get:Rule
    val backendRule = BackendRule()
    private val backend get() = backendRule.backend

    /**
     * Counts every logged request whose text contains the refresh grant, summed over the whole JVM
     * run, so only differences between two calls mean anything.
     */
    private fun refreshCount() = backend.requests().count { it.contains("grant_type=refresh_token") }

    /**
     * Builds a fresh container, as the app does after a restart, restores it blocking and returns
     * the state it settles in, so each call runs restore from the stored session alone.
     */
    private fun restoredState(): AuthState {
        val restarted = newContainer().sessionManager
        runBlocking { restarted.restore() }
        return restarted.state.value
    }

    @Test
    fun friendlyMessageReadsTheTextBeforeTheStatusAnd5xxBefore404() {
        val model = AppViewModel(newContainer())
        assertEquals("网络连接失败，请稍后重试", model.friendlyMessage(ApiException(503, "network unreachable")))
        assertEquals("服务暂时不可用，请稍后重试", model.friendlyMessage(ApiException(503, "boom")))
        assertEquals("数据加载失败，请稍后重试（HTTP 404）", model.friendlyMessage(ApiException(404, "boom")))
        assertEquals("手机号或密码不正确", model.friendlyMessage(ApiException(400, "Invalid login credentials")))
    }

    @Test
    fun aTokenWithin90SecondsOfExpiryIsRefreshedOnRestoreAndAFreshOneIsNot() {
        // With the default 3600-second lifetime, the token is far from expiry at restore, so the
        // refresh count must not move.
        runBlocking { newContainer().sessionManager.signIn(SEED_PHONE, SEED_PASSWORD) }
        var before = refreshCount()
        restoredState()
        assertEquals(before, refreshCount())
        try {
            // An 89-second token is already inside the 90-second window when restore runs, so
            // restore must send exactly one refresh and still end signed in.
            backend.tokenLifetimeSeconds = 89
            runBlocking { newContainer().sessionManager.signIn(SEED_PHONE, SEED_PASSWORD) }
            before = refreshCount()
            assertTrue(restoredState() is AuthState.SignedIn)
            assertEquals(before + 1, refreshCount())
        } finally {
            backend.tokenLifetimeSeconds = 3600
        }
    }

    @Test
    fun theOperatorNameFromTheServerWinsOverTheStoredName() {
        val phone = randomPhone()
        val manager = newContainer().sessionManager
        runBlocking { manager.signUp(phone, "secret1", "注册名") }
        val profile = (manager.state.value as AuthState.SignedIn).profile
        assertEquals("注册名", profile.displayName)
        assertEquals("注册名", (restoredState() as AuthState.SignedIn).profile.displayName)
        // Writing an operators row keyed by the profile id changes the name that the next restore
        // reports, while the stored name stays as it was signed up.
        backend.put("operators", buildJsonObject { put("id", profile.id); put("name", JsonPrimitive("运营名")) })
        assertEquals("运营名", (restoredState() as AuthState.SignedIn).profile.displayName)
    }

    @Test
    fun aRefreshThatTheServerRefusesClearsTheStoredSession() {
        try {
            // A 60-second token is due for refresh at the next restore, and the server-side
            // sign-out makes that refresh fail.
            backend.tokenLifetimeSeconds = 60
            val manager = newContainer().sessionManager
            runBlocking {
                manager.signIn(SEED_PHONE, SEED_PASSWORD)
                SupabaseAuthApi(OkHttpClient(), Json).signOut(manager.validAccessToken())
            }
        } finally {
            backend.tokenLifetimeSeconds = 3600
        }
        // The first restore is refused and ends signed out; the second sends no request at all,
        // which proves that the refused refresh deleted the stored session.
        assertEquals(AuthState.SignedOut, restoredState())
        val before = backend.requests().size
        assertEquals(AuthState.SignedOut, restoredState())
        assertEquals(before, backend.requests().size)
    }
}
