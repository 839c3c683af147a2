/*
 * Gets short-lived signed storage URLs from the web API and uploads files to them. signDownload
 * checks an in-memory cache keyed by storage path, then calls requestDownload, retrying only on
 * HTTP 429, and caches the returned URL until shortly before it expires. signUpload returns a PUT
 * URL and storage path, which uploadFile then uses to stream a local file while reporting
 * progress. Every network call runs blocking OkHttp calls on Dispatchers.IO and turns non-2xx
 * responses into ApiException carrying the response body.
 */
package com.welvenix.app.core.network

import com.welvenix.app.core.config.AppConfig
import com.welvenix.app.core.session.SessionManager
import com.welvenix.app.model.ApiException
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink

class OssSignClient(
    private val httpClient: OkHttpClient,
    private val sessionManager: SessionManager,
    private val json: Json,
) {
    private data class CachedUrl(val url: String, val expiresAtMillis: Long)

    /**
     * ConcurrentHashMap lets concurrent coroutines read and write entries for different paths
     * safely; two callers that miss at once may both sign, and the last write wins.
     */
    private val downloadCache = ConcurrentHashMap<String, CachedUrl>()

    /**
     * 为 storagePath 签发短时下载地址，带服务端签发时的剩余有效期缓存、60s 安全余量，并对 429 重试。
     */
    suspend fun signDownload(storagePath: String, forceRefresh: Boolean = false): String {
        /**
         * forceRefresh skips only the cache read; a fresh result still overwrites the entry.
         */
        if (!forceRefresh) {
            downloadCache[storagePath]?.takeIf { System.currentTimeMillis() < it.expiresAtMillis }
                ?.let { return it.url }
        }

        var attempt = 0
        var lastError: ApiException? = null
        while (attempt < 3) {
            try {
                val signed = requestDownload(storagePath)
                // Subtracts a 60s margin from the server TTL, or from 3600 when it is absent, so
                // 3600 gives 3540s. A TTL of 45 gives -15, which the floor below raises to 30s.
                val ttlSeconds = (signed.expiresSeconds ?: 3600) - 60
                downloadCache[storagePath] = CachedUrl(
                    url = signed.url,
                    expiresAtMillis = System.currentTimeMillis() + ttlSeconds.coerceAtLeast(30) * 1000L,
                )
                return signed.url
            } catch (error: ApiException) {
                lastError = error
                // Only 429 is retried, with waits of 600ms and then 1200ms. Any other status, or a
                // third 429, is rethrown at once.
                if (error.statusCode != 429 || attempt == 2) throw error
                delay((attempt + 1) * 600L)
            }
            attempt += 1
        }
        throw lastError ?: ApiException(500, "成片地址获取失败")
    }

    suspend fun signUpload(bucket: String, objectKey: String, contentType: String): SignedUpload {
        // The token is fetched before any request is built, so a failure there propagates before
        // any network call.
        val token = sessionManager.validAccessToken()
        val body = buildJsonObject {
            put("bucket", bucket)
            put("objectKey", objectKey)
            put("contentType", contentType)
        }.toString().toRequestBody(JSON_MEDIA_TYPE)

        val request = Request.Builder()
            .url("${AppConfig.webApiBaseUrl}/api/oss/sign-upload")
            .post(body)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("Content-Type", "application/json")
            .build()

        // The body is read before the status check so the server's text can become the error
        // message, with a fixed fallback when it is blank.
        return withContext(Dispatchers.IO) {
            httpClient.newCall(request).execute().use { response ->
                val payload = response.body.string()
                if (!response.isSuccessful) {
                    throw ApiException(response.code, payload.ifBlank { "上传地址获取失败" })
                }
                val dto = json.decodeFromString<SignedUploadResponse>(payload)
                SignedUpload(url = dto.url, storagePath = dto.storagePath)
            }
        }
    }

    suspend fun uploadFile(
        file: File,
        signedUrl: String,
        contentType: String,
        onProgress: (Float) -> Unit = {},
    ) {
        // The content type is parsed here, so a malformed value throws before any request is sent.
        val body = ProgressFileRequestBody(file, contentType.toMediaType(), onProgress)
        val request = Request.Builder()
            .url(signedUrl)
            .put(body)
            .addHeader("Content-Type", contentType)
            .build()

        withContext(Dispatchers.IO) {
            // newBuilder shares the base client's connection pool and interceptors and overrides
            // only the timeouts. callTimeout caps the whole upload at 35 minutes, even though the
            // write timeout alone would allow 30.
            val uploadClient = httpClient.newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.MINUTES)
                .readTimeout(5, TimeUnit.MINUTES)
                .callTimeout(35, TimeUnit.MINUTES)
                .build()
            uploadClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    val payload = response.body.string()
                    throw ApiException(response.code, payload.ifBlank { "上传失败" })
                }
            }
        }
    }

    /**
     * Streams the file in DEFAULT_BUFFER_SIZE chunks (8192 bytes) and reports the fraction sent
     * after each chunk, on the thread that is writing.
     */
    private class ProgressFileRequestBody(
        private val file: File,
        private val mediaType: MediaType,
        private val onProgress: (Float) -> Unit,
    ) : RequestBody() {
        override fun contentType(): MediaType = mediaType

        override fun contentLength(): Long = file.length()

        override fun writeTo(sink: BufferedSink) {
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var uploaded = 0L
            file.inputStream().use { input ->
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    sink.write(buffer, 0, read)
                    uploaded += read
                    // The check skips progress for empty files to avoid dividing by zero. For a
                    // 16384-byte file, the callback receives 0.5 and then 1.0.
                    if (contentLength() > 0) {
                        onProgress(uploaded.toFloat() / contentLength())
                    }
                }
            }
        }
    }

    data class SignedUpload(val url: String, val storagePath: String)

    /**
     * expiresSeconds is optional in the JSON and is read as null when missing.
     */
    @Serializable
    private data class SignedDownloadResponse(
        val url: String,
        val expiresSeconds: Int? = null,
    )

    @Serializable
    private data class SignedUploadResponse(val url: String, val storagePath: String)

    /**
     * Makes a single uncached signing call. Callers handle retries and caching.
     */
    private suspend fun requestDownload(storagePath: String): SignedDownloadResponse {
        val token = sessionManager.validAccessToken()
        val body = buildJsonObject {
            put("storagePath", storagePath)
        }.toString().toRequestBody(JSON_MEDIA_TYPE)

        val request = Request.Builder()
            .url("${AppConfig.webApiBaseUrl}/api/oss/sign-download")
            .post(body)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("Content-Type", "application/json")
            .build()

        return withContext(Dispatchers.IO) {
            httpClient.newCall(request).execute().use { response ->
                val payload = response.body.string()
                if (!response.isSuccessful) {
                    throw ApiException(response.code, payload.ifBlank { "成片地址获取失败" })
                }
                json.decodeFromString<SignedDownloadResponse>(payload)
            }
        }
    }

    private companion object {
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
