/*
 * Builds the app's shared services once: a single JSON configuration and a single HTTP client are
 * created first and passed to every network client and repository. The fields are declared in
 * dependency order, so each one can use those above it.
 */
package com.welvenix.app

import android.content.Context
import com.welvenix.app.core.network.OssSignClient
import com.welvenix.app.core.network.SupabaseAuthApi
import com.welvenix.app.core.network.SupabaseRestClient
import com.welvenix.app.core.session.SessionManager
import com.welvenix.app.data.MediaWorkflowRepository
import com.welvenix.app.data.MerchantRepository
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/**
 * 应用级手动依赖容器。
 */
class AppContainer(context: Context) {
  /**
   * Lenient parsing: unknown keys are ignored, null properties are left out when encoding, and
   * invalid values fall back to defaults.
   */
  private val json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    coerceInputValues = true
  }
  /**
   * Each call can take at most 60 seconds in total, even if the separate connect, read and write
   * limits would allow longer.
   */
  private val httpClient =
      OkHttpClient.Builder()
          .connectTimeout(20, TimeUnit.SECONDS)
          .readTimeout(45, TimeUnit.SECONDS)
          .writeTimeout(45, TimeUnit.SECONDS)
          .callTimeout(60, TimeUnit.SECONDS)
          .retryOnConnectionFailure(true)
          .build()
  private val authApi = SupabaseAuthApi(httpClient, json)
  /**
   * Uses the application context, so an Activity passed as the context is not kept alive.
   */
  val sessionManager = SessionManager(context.applicationContext, authApi)
  /**
   * The session manager must already exist here, because both the REST and OSS clients need it.
   */
  private val restClient = SupabaseRestClient(httpClient, sessionManager)
  val ossSignClient = OssSignClient(httpClient, sessionManager, json)
  val merchantRepository = MerchantRepository(restClient, json)
  val mediaWorkflowRepository =
      MediaWorkflowRepository(
          context.applicationContext,
          httpClient,
          restClient,
          ossSignClient,
          sessionManager,
          json,
      )
}
