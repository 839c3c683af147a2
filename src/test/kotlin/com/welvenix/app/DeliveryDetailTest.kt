/*
 * Tests the delivery detail screen, which plays the finished video from a signed download URL.
 * openDelivery signs in, opens the 成片 tab and the seed delivery, and then advances the main looper
 * until a VideoView appears or a retry button shows. The tests count sign-download requests in the
 * backend log to check the limit on 429 retries and the lifetime of the sign client's URL cache.
 * Other tests cover copying the title, saving to the gallery, marking the delivery published, and
 * closing the detail while a request is still pending.
 */
package com.welvenix.app

import android.content.ClipboardManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welvenix.app.BackendRule.Companion.SEED_PASSWORD
import com.welvenix.app.BackendRule.Companion.SEED_PHONE
import com.welvenix.app.BackendRule.Companion.newContainer
import com.welvenix.app.model.DeliveryRow
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowVideoView

@RunWith(AndroidJUnit4::class)
class DeliveryDetailTest {
    @get:Rule(order = 0)
    val backendRule = BackendRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    private val backend get() = backendRule.backend

    /**
     * Storage path of the seed delivery's output video; it is the key under which the sign client
     * caches that download URL.
     */
    private val path = "editResults/11111111-1111-4111-8111-111111111111/final-4.mp4"
    private fun signs() = backend.requests().count { it == "POST /api/oss/sign-download" }

    private fun openDelivery() {
        rule.signInToMain()
        rule.onNodeWithText("成片").performClick()
        rule.waitForText("周末下午茶套餐")
        rule.onNodeWithText("周末下午茶套餐").performClick()
        rule.waitForText("周末下午茶，双人套餐只要68元")
        untilPlayingOr("重试")
    }

    /** The 429 retries wait on the main looper, whose clock moves only when told. */
    private fun untilPlayingOr(text: String) =
        rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); video() != null || rule.hasText(text) }

    private fun video() = rule.activity.window.decorView.videoView()

    /**
     * Searches the view tree depth-first for the first VideoView, because the player is an Android
     * view that compose semantics queries do not reach.
     */
    private fun View.videoView(): VideoView? =
        this as? VideoView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).videoView() } }

    @Test
    fun theTabOpensTheDetailThatPlaysCopiesAndClosesOnBack() {
        val before = signs()
        openDelivery()
        assertTrue(rule.hasText("#下午茶 #烘焙店 #周末去哪儿") && rule.hasText("欢迎周末来店里坐坐～") && rule.hasText("未发布"))
        // Opening the detail signs exactly one download URL.
        assertEquals(before + 1, signs())
        val player = shadowOf(video()) as ShadowVideoView
        // The player's URI must start with the configured web API base URL followed by
        // /storage/download/.
        assertTrue(player.videoURIString.startsWith(System.getProperty("welvenix.webApiBaseUrl") + "/storage/download/"))
        assertEquals(ShadowVideoView.START, player.currentVideoState)
        rule.onNodeWithContentDescription("复制发布标题").performScrollTo().performClick()
        val clip = rule.activity.getSystemService(ClipboardManager::class.java)?.primaryClip
        assertEquals("周末下午茶，双人套餐只要68元", clip!!.getItemAt(0).text.toString())
        // Back goes through the dispatcher the same way a system back press does, and closing the
        // detail must stop the player.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitUntil { !rule.hasText("保存到相册") }
        assertEquals(ShadowVideoView.STOP, player.currentVideoState)
    }

    @Test
    fun a429IsRetriedThreeRequestsAtMostThenShownWithRetry() {
        val before = signs()
        try {
            // Three failed signings use up the retries: the count rises by exactly 3 and the error
            // is shown without a player.
            backend.failNextSignDownloads = 3
            openDelivery()
            assertTrue(rule.hasText("请求太频繁，请稍等片刻") && video() == null)
            assertEquals(before + 3, signs())
            // With two failures queued, the retry's third request succeeds, bringing the total to
            // 3 + 3 = 6 signings.
            backend.failNextSignDownloads = 2
            rule.onNodeWithText("重试").performClick()
            untilPlayingOr("请求太频繁，请稍等片刻")
            assertTrue(video() != null)
            assertEquals(before + 6, signs())
        } finally {
            backend.failNextSignDownloads = 0
        }
    }

    @Test
    fun saveToGalleryStoresTheDownloadedVideo() {
        // The plain shadow resolver instead of Robolectric's SQLite-backed media provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null)
        val resolver = shadowOf(rule.activity.application.contentResolver)
        // The resolver hands out the next insert id after 40, so the output stream registered
        // under video id 41 receives the saved bytes.
        resolver.setNextDatabaseIdForInserts(40)
        val stored = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "41"), stored)
        openDelivery()
        rule.onNodeWithText("保存到相册").performScrollTo().performClick()
        rule.waitForText("成片已保存到手机相册")
        // The gallery entry is named after the delivery title, with an .mp4 extension.
        assertEquals("周末下午茶套餐.mp4", resolver.insertStatements.last().contentValues.getAsString(MediaStore.Video.Media.DISPLAY_NAME))
        // The saved bytes must match the video file the backend serves.
        assertTrue(File("stubs/backend/delivery.mp4").readBytes().contentEquals(stored.toByteArray()))
    }

    @Test
    fun markPublishedStoresTheTimeShowsItAndRefreshes() {
        // Keeps the unmodified shoot row so the finally block can put it back for later tests.
        val original = backend.rows("shoots").first { "000000000004" in it["id"].toString() }
        try {
            openDelivery()
            rule.onNodeWithText("标记已发布").performScrollTo().performClick()
            rule.waitForText("已标记发布")
            // The shown date is today's UTC date, taken as the first 10 characters of Instant's
            // ISO form.
            assertTrue(rule.hasText("已发布 " + Instant.now().toString().take(10)))
            assertFalse(rule.hasText("标记已发布"))
            // The backend row now holds a non-null published_at.
            assertNotEquals(JsonNull, backend.rows("shoots").first { it["id"] == original["id"] }["published_at"])
            rule.waitForText("已发布")
        } finally {
            backend.put("shoots", original)
        }
    }

    @Test
    fun closingTheDetailWhileMarkingPublishedKeepsItClosed() {
        val original = backend.rows("shoots").first { "000000000004" in it["id"].toString() }
        try {
            openDelivery()
            // Holding the backend monitor keeps the publish request pending while back closes the
            // detail.
            synchronized(backend) {
                rule.onNodeWithText("标记已发布").performScrollTo().performClick()
                rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            }
            // The publish completes after the detail has closed, and the detail must stay closed.
            rule.waitForText("已标记发布")
            assertFalse(rule.hasText("保存到相册"))
        } finally {
            backend.put("shoots", original)
        }
    }

    @Test
    fun signedUrlsAreCachedUntil60SecondsBeforeExpiryButAtLeast30Seconds() {
        // A separately signed-in container whose sign client starts with an empty cache.
        val client = newContainer().also { runBlocking { it.sessionManager.signIn(SEED_PHONE, SEED_PASSWORD) } }.ossSignClient
        // Reads a private field by reflection, and throws if its value is null.
        fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!
        fun millisLeft() = ((client.field("downloadCache") as Map<*, *>)[path]!!.field("expiresAtMillis") as Long) - System.currentTimeMillis()
        val before = signs()
        val url = runBlocking { client.signDownload(path) }
        assertEquals(url, runBlocking { client.signDownload(path) })
        assertEquals(before + 1, signs())
        // With the backend's 600-second lifetime the entry expires 60 seconds early, so about 540
        // 000 ms remain. The range allows up to 10 seconds for the test to run.
        assertTrue(millisLeft() in 530_000..540_000)
        try {
            backend.downloadLifetimeSeconds = 60
            // forceRefresh bypasses the cached URL and signs again, which yields a different URL.
            assertNotEquals(url, runBlocking { client.signDownload(path, forceRefresh = true) })
            assertEquals(before + 2, signs())
            // With a 60-second lifetime, 60 − 60 would leave zero, so the 30-second floor applies
            // and about 30 000 ms remain.
            assertTrue(millisLeft() in 29_000..30_000)
        } finally {
            // Restores the default lifetime even if an assertion fails, so later tests see 600
            // seconds.
            backend.downloadLifetimeSeconds = 600
        }
    }

    @Test
    fun aDeliveryWithoutAnOutputPathFailsWithoutSigning() {
        val model = AppViewModel(newContainer())
        val row = DeliveryRow("x", "y", null, null, "ready", "2025-06-02T08:00:00Z")
        val before = signs()
        // A row with no output path must fail with the missing-path message and must not send any
        // sign request.
        model.openDeliveryDetail(row)
        assertEquals(DeliveryDetailUiState.Failed(row, "成片路径缺失"), model.deliveryDetail.value)
        assertEquals(before, signs())
    }
}
