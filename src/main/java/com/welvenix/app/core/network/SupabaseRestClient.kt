package com.welvenix.app.core.network

import com.welvenix.app.core.config.AppConfig
import com.welvenix.app.core.session.SessionManager
import com.welvenix.app.model.ApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Supabase REST (PostgREST) 客户端：每个请求带 apikey 和当前会话的 Bearer 令牌。
 */
class SupabaseRestClient(
    private val httpClient: OkHttpClient,
    private val sessionManager: SessionManager,
) {
    suspend fun get(path: String, query: List<Pair<String, String>>): String =
        execute(request(path, query).get())

    suspend fun patch(path: String, body: String, query: List<Pair<String, String>>): String =
        execute(request(path, query).patch(body.toRequestBody(JSON_MEDIA_TYPE)))

    suspend fun rpc(functionName: String, body: String): String =
        execute(request("rpc/$functionName", emptyList()).post(body.toRequestBody(JSON_MEDIA_TYPE)))

    fun requireUserId(): String = sessionManager.currentUserId() ?: error("登录状态已失效")

    private fun request(path: String, query: List<Pair<String, String>>): Request.Builder {
        val url = "${AppConfig.supabaseUrl}/rest/v1/$path".toHttpUrl().newBuilder()
        query.forEach { (name, value) -> url.addQueryParameter(name, value) }
        return Request.Builder().url(url.build())
    }

    private suspend fun execute(builder: Request.Builder): String {
        val request = builder
            .addHeader("apikey", AppConfig.supabaseAnonKey)
            .addHeader("Authorization", "Bearer ${sessionManager.validAccessToken()}")
            .addHeader("Accept", "application/json")
            .build()
        return withContext(Dispatchers.IO) {
            httpClient.newCall(request).execute().use { response ->
                val payload = response.body.string()
                if (!response.isSuccessful) {
                    throw ApiException(response.code, payload.ifBlank { "HTTP ${response.code}" })
                }
                payload
            }
        }
    }

    private companion object {
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
