/*
 * Sends authentication and operator lookups to Supabase over OkHttp. The public methods build JSON
 * bodies and hand them to post, postRaw or getRaw. Those helpers prefix the base URL from
 * AppConfig, add the apikey header and an optional bearer token, then run everything through
 * execute. execute performs the blocking call on the IO dispatcher and turns any non-2xx reply
 * into an ApiException; post then decodes successful bodies into AuthResponse. The class holds no
 * state beyond the injected client and Json instance.
 */
package com.welvenix.app.core.network

import com.welvenix.app.core.config.AppConfig
import com.welvenix.app.model.ApiErrorPayload
import com.welvenix.app.model.ApiException
import com.welvenix.app.model.AuthResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Supabase 认证 API 客户端。
 *
 * 直接调用 Supabase GoTrue / REST 接口：
 *   POST /auth/v1/signup              — 注册
 *   POST /auth/v1/token?grant_type=password — 登录
 *   POST /auth/v1/token?grant_type=refresh_token — 刷新令牌
 *   POST /auth/v1/logout              — 退出登录
 *   GET  /rest/v1/operators           — 按 id 查询操作员姓名
 *
 * 注册时将 name 和 phone 作为 user_metadata（data 字段）一并发送。
 *
 * 错误处理：当请求失败时，从 JSON 错误体中依次取 error_description、
 * message、msg、error（按优先级降序），都没有时为空字符串。结果
 * 包装在 ApiException (code=HTTP 状态, message=详情) 中抛出。
 */
class SupabaseAuthApi(
    private val httpClient: OkHttpClient,
    private val json: Json,
) {
    /**
     * A wrong password never returns normally; it surfaces as the ApiException thrown by execute.
     */
    suspend fun signIn(email: String, password: String): AuthResponse =
        post(
            path = "/auth/v1/token?grant_type=password",
            body = buildJsonObject {
                put("email", email)
                put("password", password)
            }.toString(),
        )

    /**
     * The phone goes into the metadata exactly as passed, because nothing here applies
     * AppConfig.sanitizePhone.
     */
    suspend fun signUp(
        email: String,
        password: String,
        phone: String,
        name: String,
    ): AuthResponse =
        post(
            path = "/auth/v1/signup",
            body = buildJsonObject {
                put("email", email)
                put("password", password)
                // user_metadata 包含姓名和电话，Supabase GoTrue 会自动保存到 auth.users.user_metadata 字段中
                put(
                    "data",
                    buildJsonObject {
                        put("name", name)
                        put("phone", phone)
                    },
                )
            }.toString(),
        )

    /**
     * No Authorization header is sent, because the refresh token in the body is the credential.
     */
    suspend fun refresh(refreshToken: String): AuthResponse =
        post(
            path = "/auth/v1/token?grant_type=refresh_token",
            body = buildJsonObject {
                put("refresh_token", refreshToken)
            }.toString(),
        )

    /**
     * The response body is discarded, so only a failure, raised as ApiException, reaches the
     * caller.
     */
    suspend fun signOut(accessToken: String) {
        postRaw(
            path = "/auth/v1/logout",
            body = "{}",
            accessToken = accessToken,
        )
    }

    /**
     * userId is interpolated as is into the eq. filter, and limit=1 caps the result at one row; a
     * body that is not JSON still throws from parseToJsonElement.
     */
    suspend fun fetchOperatorName(accessToken: String, userId: String): String? {
        val payload = getRaw(
            path = "/rest/v1/operators?select=name&id=eq.$userId&limit=1",
            accessToken = accessToken,
        )
        // 响应结构不符合预期时返回 null，而不是抛出异常
        val items = json.parseToJsonElement(payload) as? JsonArray
        // An empty array gives null here, so an unknown id yields null rather than an error.
        val item = items?.firstOrNull() as? JsonObject
        // A missing key or a JSON null name both end as null, since contentOrNull returns null for
        // JsonNull.
        val name = item?.get("name") as? JsonPrimitive
        return name?.contentOrNull
    }

    private suspend fun post(path: String, body: String): AuthResponse {
        val payload = postRaw(path = path, body = body)
        return json.decodeFromString(AuthResponse.serializer(), payload)
    }

    private suspend fun postRaw(
        path: String,
        body: String,
        accessToken: String? = null,
    ): String {
        val requestBuilder = Request.Builder()
            .url("${AppConfig.supabaseUrl}$path")
            .post(body.toRequestBody(JSON_MEDIA_TYPE))
            // apikey — 项目的匿名/公共 API 密钥，用于标识项目，而非唯一用户
            .addHeader("apikey", AppConfig.supabaseAnonKey)
            .addHeader("Content-Type", "application/json")

        // Only signOut passes a token; sign-in, sign-up and refresh rely on the apikey header
        // alone.
        if (accessToken != null) {
            requestBuilder.addHeader("Authorization", "Bearer $accessToken")
        }

        return execute(requestBuilder.build())
    }

    private suspend fun getRaw(path: String, accessToken: String): String {
        val request = Request.Builder()
            .url("${AppConfig.supabaseUrl}$path")
            .get()
            .addHeader("apikey", AppConfig.supabaseAnonKey)
            .addHeader("Authorization", "Bearer $accessToken")
            .addHeader("Accept", "application/json")
            .build()
        return execute(request)
    }

    /**
     * The use block closes the response even when ApiException is thrown inside it.
     */
    private suspend fun execute(request: Request): String = withContext(Dispatchers.IO) {
        httpClient.newCall(request).execute().use { response ->
            val bodyText = response.body.string()
            if (!response.isSuccessful) {
                // runCatching lets a non-JSON error body, such as a proxy's HTML page, fall
                // through to an empty message instead of a parse exception.
                val errorPayload = runCatching {
                    json.decodeFromString<ApiErrorPayload>(bodyText)
                }.getOrNull()

                // 错误优先级：error_description > message > msg > error > 空字符串
                // GoTrue 返回 error_description, Postgres/REST 返回 message/msg
                val message = errorPayload?.errorDescription
                    ?: errorPayload?.message
                    ?: errorPayload?.msg
                    ?: errorPayload?.error
                    ?: ""
                // For example, a 400 reply with {"error_description":"Invalid login credentials"}
                // becomes ApiException(400, "Invalid login credentials").
                throw ApiException(response.code, message)
            }
            // The body was read once above, before the status check, so the same text serves both
            // the error path and the success path.
            bodyText
        }
    }

    private companion object {
        /**
         * One media type serves every POST body, alongside the explicit Content-Type header.
         */
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
