/*
 * Keeps the signed-in session in memory and in a preferences DataStore, and publishes auth status
 * as a StateFlow that starts as Restoring. Sign-in and sign-up responses go through
 * acceptAuthResponse, which builds a SessionRecord, persists it and sets SignedIn. restore and
 * validAccessToken reload the stored record and refresh it when it is near expiry. Every public
 * suspend entry point holds one mutex, so refreshes and store writes never interleave. The private
 * helpers assume that lock is already held.
 */
package com.welvenix.app.core.session

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.welvenix.app.core.config.AppConfig
import com.welvenix.app.core.network.SupabaseAuthApi
import com.welvenix.app.model.AuthResponse
import com.welvenix.app.model.AuthState
import com.welvenix.app.model.UserProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The property delegate gives one DataStore per file name for the process, and DataStore does not
 * allow two active instances on the same file.
 */
private val Context.authDataStore by preferencesDataStore(name = "welvenix_auth_session")

class SessionManager(
    private val context: Context,
    private val authApi: SupabaseAuthApi,
) {
    private val mutex = Mutex()
    private val _state = MutableStateFlow<AuthState>(AuthState.Restoring)
    val state: StateFlow<AuthState> = _state.asStateFlow()
    // Cached copy of the last persisted or read session. It is null before the first read and
    // after clearing, and validAccessToken then falls back to the store.
    private var record: SessionRecord? = null

    suspend fun restore() {
        mutex.withLock {
            val stored = readRecord()
            if (stored == null) {
                _state.value = AuthState.SignedOut
                return
            }
            // A failed refresh or write wipes the store and signs out. A failed operator-name
            // lookup only falls back to the stored name.
            runCatching {
                val refreshed = refreshIfNeeded(stored)
                val operatorName = runCatching {
                    authApi.fetchOperatorName(refreshed.accessToken, refreshed.userId)
                }.getOrDefault("")
                // For example, a blank operator name and an empty stored displayName leave the
                // phone as the display name.
                val displayName = operatorName.orEmpty().ifBlank {
                    refreshed.displayName.ifBlank { refreshed.phone }
                }
                val value = refreshed.copy(displayName = displayName)
                persist(value)
                _state.value = AuthState.SignedIn(value.toProfile())
            }.getOrElse {
                clearLocked()
            }
        }
    }

    suspend fun signIn(phone: String, password: String) {
        // Sanitizing is plain string work, so it runs before the lock is taken.
        val cleanPhone = AppConfig.sanitizePhone(phone)
        mutex.withLock {
            val response = authApi.signIn(AppConfig.fakeEmail(cleanPhone), password)
            acceptAuthResponse(response, fallbackPhone = cleanPhone)
        }
    }

    suspend fun signUp(phone: String, password: String, name: String) {
        val cleanPhone = AppConfig.sanitizePhone(phone)
        val fallbackName = name.trim().ifBlank { cleanPhone }
        mutex.withLock {
            val response = authApi.signUp(
                email = AppConfig.fakeEmail(cleanPhone),
                password = password,
                phone = cleanPhone,
                name = fallbackName,
            )
            // Sign-up may return no session; sign in explicitly to obtain tokens.
            val authResponse = if (response.accessToken.isNullOrBlank()) {
                authApi.signIn(AppConfig.fakeEmail(cleanPhone), password)
            } else {
                response
            }
            acceptAuthResponse(authResponse, fallbackPhone = cleanPhone, fallbackName = fallbackName)
        }
    }

    suspend fun signOut() {
        mutex.withLock {
            // A failed remote sign-out is ignored so the local clear always runs. With no cached
            // record, no remote call is made at all.
            record?.let { current ->
                runCatching { authApi.signOut(current.accessToken) }
            }
            clearLocked()
        }
    }

    // Throws if no session exists in memory or the store. A refresh failure propagates to the
    // caller without clearing, unlike in restore. The record is persisted even when it did not
    // change.
    suspend fun validAccessToken(): String = mutex.withLock {
        val current = record ?: readRecord() ?: error("登录状态已失效")
        val refreshed = refreshIfNeeded(current)
        persist(refreshed)
        // Promotes to SignedIn when a token is requested before restore has published a state.
        if (_state.value !is AuthState.SignedIn) {
            _state.value = AuthState.SignedIn(refreshed.toProfile())
        }
        refreshed.accessToken
    }

    // Reads the flow without the lock, and returns an id only while the state is SignedIn.
    fun currentUserId(): String? = (state.value as? AuthState.SignedIn)?.profile?.id

    private suspend fun acceptAuthResponse(
        response: AuthResponse,
        fallbackPhone: String,
        fallbackName: String = fallbackPhone,
    ) {
        // If any required field is missing, this throws before persist, so the previous state and
        // store stay untouched.
        val user = requireNotNull(response.user) { "登录响应缺少用户信息" }
        val accessToken = requireNotNull(response.accessToken) { "登录响应缺少访问令牌" }
        val refreshToken = requireNotNull(response.refreshToken) { "登录响应缺少刷新令牌" }
        // A metadata phone that is blank after sanitizing falls back to the caller's phone.
        val resolvedPhone = user.userMetadata["phone"]?.jsonPrimitive?.contentOrNull
            ?.let(AppConfig::sanitizePhone)
            ?.ifBlank { null }
            ?: fallbackPhone
        val rawName = user.userMetadata["name"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val operatorName = runCatching {
            authApi.fetchOperatorName(accessToken, user.id)
        }.getOrDefault("")
        // The name is chosen in this order: operator name, then metadata name, then fallbackName.
        // fallbackName is the trimmed sign-up name or the phone.
        val resolvedName = operatorName.orEmpty().ifBlank { rawName.ifBlank { fallbackName } }
        // For example, now = 1,000,000 and expiresIn = 3600 give an expiry of 1,003,600.
        val value = SessionRecord(
            accessToken = accessToken,
            refreshToken = refreshToken,
            expiresAtEpochSeconds = nowSeconds() + response.expiresIn,
            userId = user.id,
            phone = resolvedPhone,
            displayName = resolvedName,
        )
        persist(value)
        _state.value = AuthState.SignedIn(value.toProfile())
    }

    private suspend fun refreshIfNeeded(current: SessionRecord): SessionRecord {
        // A token is kept only if it expires more than 90 s from now. With an expiry of 1,003,600
        // and now = 1,003,520, 1,003,600 > 1,003,610 is false, so it refreshes. A stored record
        // without an expiry reads as 0 and always refreshes.
        if (current.expiresAtEpochSeconds > nowSeconds() + REFRESH_SAFETY_SECONDS) return current
        val refreshed = authApi.refresh(current.refreshToken)
        val accessToken = requireNotNull(refreshed.accessToken) { "刷新响应缺少访问令牌" }
        // Keeps the old refresh token when the server does not return a new one.
        val refreshToken = refreshed.refreshToken ?: current.refreshToken
        return current.copy(
            accessToken = accessToken,
            refreshToken = refreshToken,
            expiresAtEpochSeconds = nowSeconds() + refreshed.expiresIn,
            userId = refreshed.user?.id ?: current.userId,
        )
    }

    // The memory copy is updated first, then all six keys are written in a single edit
    // transaction.
    private suspend fun persist(session: SessionRecord) {
        record = session
        context.authDataStore.edit { preferences ->
            preferences[ACCESS_TOKEN] = session.accessToken
            preferences[REFRESH_TOKEN] = session.refreshToken
            preferences[EXPIRES_AT] = session.expiresAtEpochSeconds
            preferences[USER_ID] = session.userId
            preferences[PHONE] = session.phone
            preferences[DISPLAY_NAME] = session.displayName
        }
    }

    private suspend fun readRecord(): SessionRecord? {
        val preferences = context.authDataStore.data.first()
        // If any of these three keys is missing, the result is null, which callers treat as signed
        // out. Phone and name default to empty.
        val accessToken = preferences[ACCESS_TOKEN] ?: return null
        val refreshToken = preferences[REFRESH_TOKEN] ?: return null
        val userId = preferences[USER_ID] ?: return null
        val value = SessionRecord(
            accessToken = accessToken,
            refreshToken = refreshToken,
            expiresAtEpochSeconds = preferences[EXPIRES_AT] ?: 0L,
            userId = userId,
            phone = preferences[PHONE].orEmpty(),
            displayName = preferences[DISPLAY_NAME].orEmpty(),
        )
        record = value
        return value
    }

    // The suffix means the caller must already hold the mutex.
    private suspend fun clearLocked() {
        record = null
        context.authDataStore.edit { preferences -> preferences.clear() }
        _state.value = AuthState.SignedOut
    }

    private fun SessionRecord.toProfile(): UserProfile = UserProfile(
        id = userId,
        phone = phone,
        displayName = displayName,
    )

    // Whole epoch seconds, truncated, which is the unit used for every expiry comparison.
    private fun nowSeconds(): Long = System.currentTimeMillis() / 1000

    private data class SessionRecord(
        val accessToken: String,
        val refreshToken: String,
        val expiresAtEpochSeconds: Long,
        val userId: String,
        val phone: String,
        val displayName: String,
    )

    private companion object {
        /**
         * The refresh window: a token within this many seconds of expiry counts as expired.
         */
        const val REFRESH_SAFETY_SECONDS = 90L
        val ACCESS_TOKEN = stringPreferencesKey("access_token")
        val REFRESH_TOKEN = stringPreferencesKey("refresh_token")
        val EXPIRES_AT = longPreferencesKey("expires_at")
        val USER_ID = stringPreferencesKey("user_id")
        val PHONE = stringPreferencesKey("phone")
        val DISPLAY_NAME = stringPreferencesKey("display_name")
    }
}
